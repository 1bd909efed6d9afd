/*
 * Drives a home-screen player widget from values kept in the private "widget_prefs" preferences.
 * Callers store the title, artist, channel, artwork URL and playing flag through updateAll, which
 * then re-renders every placed widget. Each render reads those values back, pushes the text and
 * buttons at once and fetches the artwork in the background. Button taps return to this same
 * receiver as broadcasts, which become PLAY, PAUSE or STOP intents for AudioPlayerService, and
 * stop also resets the stored values.
 */
package ro.miralio.radio

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.RemoteViews

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RadioWidget : AppWidgetProvider() {

    companion object {
        const val ACTION_WIDGET_PLAY = "ro.miralio.radio.WIDGET_PLAY"
        const val ACTION_WIDGET_STOP = "ro.miralio.radio.WIDGET_STOP"
        const val PREF_WIDGET_TITLE = "widget_title"
        const val PREF_WIDGET_ARTIST = "widget_artist"
        const val PREF_WIDGET_CHANNEL = "widget_channel"
        const val PREF_WIDGET_ART = "widget_art_url"
        const val PREF_WIDGET_PLAYING = "widget_playing"

        /**
         * Writes the values first so that updateWidget reads them back; apply() updates the
         * in-memory copy at once even though the disk write is asynchronous. A fresh RadioWidget
         * is created only to reach onUpdate, and nothing is rendered when no widget is placed.
         */
        fun updateAll(
            context: Context,
            title: String,
            artist: String,
            channel: String,
            artUrl: String,
            isPlaying: Boolean
        ) {
            val prefs = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
            prefs.edit()
                .putString(PREF_WIDGET_TITLE, title)
                .putString(PREF_WIDGET_ARTIST, artist)
                .putString(PREF_WIDGET_CHANNEL, channel)
                .putString(PREF_WIDGET_ART, artUrl)
                .putBoolean(PREF_WIDGET_PLAYING, isPlaying)
                .apply()

            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, RadioWidget::class.java))
            if (ids.isNotEmpty()) {
                RadioWidget().onUpdate(context, mgr, ids)
            }
        }
    }

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) updateWidget(context, mgr, id)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class turns system update broadcasts into onUpdate calls, so ordinary refreshes
        // still work alongside the custom actions below.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_WIDGET_PLAY -> {
                val prefs = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
                // The play button toggles on the stored flag: true sends PAUSE, while false or
                // missing sends PLAY, so the flag is only as current as the last updateAll call.
                val playing = prefs.getBoolean(PREF_WIDGET_PLAYING, false)
                val svc = Intent(context, AudioPlayerService::class.java)
                svc.action = if (playing) "ro.miralio.radio.PAUSE" else "ro.miralio.radio.PLAY"
                context.startService(svc)
            }
            ACTION_WIDGET_STOP -> {
                val svc = Intent(context, AudioPlayerService::class.java)
                svc.action = "ro.miralio.radio.STOP"
                context.startService(svc)
                // Resets the widget to its idle look: the empty art URL makes updateWidget show
                // the launcher icon, and since the channel is upper-cased on display, it appears
                // the same as the default.
                updateAll(context, "MIRALIO Radio", "", "L'Aperitivo", "", false)
            }
        }
    }

    private fun updateWidget(context: Context, mgr: AppWidgetManager, id: Int) {
        val prefs = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        val title = prefs.getString(PREF_WIDGET_TITLE, "MIRALIO Radio") ?: "MIRALIO Radio"
        val artist = prefs.getString(PREF_WIDGET_ARTIST, "") ?: ""
        val channel = prefs.getString(PREF_WIDGET_CHANNEL, "L'APERITIVO") ?: "L'APERITIVO"
        val artUrl = prefs.getString(PREF_WIDGET_ART, "") ?: ""
        val isPlaying = prefs.getBoolean(PREF_WIDGET_PLAYING, false)
        // Snapshot of every stored value, compared later to tell whether the artwork download has
        // gone stale.
        val saved = prefs.all

        val views = RemoteViews(context.packageName, R.layout.widget_player)
        views.setTextViewText(R.id.widget_title, title)
        views.setTextViewText(R.id.widget_artist, artist)
        views.setTextViewText(R.id.widget_channel, channel.uppercase())
        views.setImageViewResource(R.id.widget_btn_play, if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)

        // Tap pe widget deschide app-ul
        val openApp = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Both the artwork and the title open MainActivity. Request code 0 and the buttons' codes
        // 1 and 2, along with their distinct actions, keep the three PendingIntents apart.
        views.setOnClickPendingIntent(R.id.widget_artwork, openApp)
        views.setOnClickPendingIntent(R.id.widget_title, openApp)

        // Butoane: Play, Stop
        views.setOnClickPendingIntent(R.id.widget_btn_play, PendingIntent.getBroadcast(context, 1,
            Intent(context, RadioWidget::class.java).apply { action = ACTION_WIDGET_PLAY },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        views.setOnClickPendingIntent(R.id.widget_btn_stop, PendingIntent.getBroadcast(context, 2,
            Intent(context, RadioWidget::class.java).apply { action = ACTION_WIDGET_STOP },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

        // Pushes the text and buttons right away so the widget never waits on the network; the
        // artwork follows in a second update.
        mgr.updateAppWidget(id, views)

        // Încarcă artwork
        if (artUrl.isNotEmpty()) {
            // Runs off the main thread because of network I/O; the scope is never cancelled, so a
            // slow download still ends after a newer update, but then applies nothing.
            CoroutineScope(Dispatchers.IO).launch {
                val bmp = tryDownloadBitmap(artUrl)
                if (bmp != null) {
                    withContext(Dispatchers.Main) {
                        // This is map equality. If any stored value changed since the snapshot,
                        // for example a new title arriving while this cover downloaded, the bitmap
                        // belongs to an older track and is dropped.
                        if (prefs.all != saved) return@withContext
                        views.setImageViewBitmap(R.id.widget_artwork, bmp)
                        mgr.updateAppWidget(id, views)
                    }
                }
            }
        } else {
            // Logo default dacă nu e artwork (de ex: la stop)
            views.setImageViewResource(R.id.widget_artwork, R.mipmap.ic_launcher)
            mgr.updateAppWidget(id, views)
        }
    }

    /**
     * Both timeouts are 5000 ms, so a stalled server gives up within seconds. Any exception, or a
     * stream that BitmapFactory cannot decode, yields null, and then no bitmap is applied.
     */
    private fun tryDownloadBitmap(url: String): Bitmap? {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000; conn.readTimeout = 5000
            conn.doInput = true; conn.connect()
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) { null }
    }
}
