/*
 * Supplies the Cast framework with its configuration: the receiver application ID, plus media
 * options whose notification opens MainActivity when tapped.
 */
package ro.miralio.radio

import android.content.Context

import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions

class CastOptionsProvider : OptionsProvider {
    // ID-ul aplicației receiver Cast
    private val APP_ID = "YOUR_CAST_RECEIVER_APP_ID"

    /**
     * Builds the options inside out: the notification options go into the media options, which
     * then go into the CastOptions together with APP_ID.
     */
    override fun getCastOptions(context: Context): CastOptions {
        val notifOptions = NotificationOptions.Builder()
            .setTargetActivityClassName(MainActivity::class.java.name)
            .build()

        val mediaOptions = CastMediaOptions.Builder()
            .setNotificationOptions(notifOptions)
            .build()

        return CastOptions.Builder()
            .setReceiverApplicationId(APP_ID)
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    /**
     * Returning null adds no session providers beyond the default Cast one.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
