package ro.miralio.radio

import android.app.Activity

/**
 * The launcher screen, opened by the widget and by the Cast media notification.
 */
class MainActivity : Activity()
