package ro.miralio.radio

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder

/**
 * Plays the radio's live stream for the widget's PLAY, PAUSE and STOP actions.
 */
class AudioPlayerService : Service() {

    internal var player: MediaPlayer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "ro.miralio.radio.PLAY" -> {
                // After a pause the same player resumes; else the stream is prepared anew.
                player?.start() ?: run {
                    player = MediaPlayer().apply {
                        setDataSource(getString(R.string.stream_url))
                        // prepareAsync returns before the stream is ready, so playback begins in
                        // this listener.
                        setOnPreparedListener { it.start() }
                        prepareAsync()
                    }
                }
                updateWidget(true)
            }
            "ro.miralio.radio.PAUSE" -> {
                player?.pause()
                updateWidget(false)
            }
            "ro.miralio.radio.STOP" -> {
                player?.run { stop(); release() }
                // Cleared so the next PLAY builds a new player instead of calling start on a
                // released one.
                player = null
                stopSelf()
            }
        }
        // The system does not restart the service after its process is killed; only a new widget
        // intent starts the stream again.
        return START_NOT_STICKY
    }

    // Keeps the widget's texts and artwork, flipping only its play/pause button.
    private fun updateWidget(isPlaying: Boolean) {
        val prefs = getSharedPreferences("widget_prefs", MODE_PRIVATE)
        fun saved(key: String, default: String) = prefs.getString(key, default) ?: default
        RadioWidget.updateAll(
            this,
            saved(RadioWidget.PREF_WIDGET_TITLE, "MIRALIO Radio"),
            saved(RadioWidget.PREF_WIDGET_ARTIST, ""),
            saved(RadioWidget.PREF_WIDGET_CHANNEL, "L'APERITIVO"),
            saved(RadioWidget.PREF_WIDGET_ART, ""),
            isPlaying
        )
    }
}
