/*
 * Drives RadioWidget and AudioPlayerService through Robolectric's widget host: each test places a
 * widget, calls updateAll or clicks its views, then reads the drawn texts, icons and artwork.
 * Button presses hand the service intent that the widget started to one service, and the shadow
 * MediaPlayer's state shows what the stream did.
 */
package ro.miralio.radio

import android.appwidget.AppWidgetManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RadioWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Lazy, so the widget is placed on first use; the first test calls updateAll before that, to
     * show that saved values reach widgets placed later.
     */
    private val id by lazy { widgets.createWidget(RadioWidget::class.java, R.layout.widget_player) }

    private fun <T : View> find(view: Int) = widgets.getViewFor(id)!!.findViewById<T>(view)!!
    private fun text(view: Int) = find<TextView>(view).text.toString()
    private fun icon(view: Int) = shadowOf(find<ImageView>(view).drawable).createdFromResId

    @Test fun updateAllIsSavedForLaterWidgetsAndRedrawsPlacedOnes() {
        RadioWidget.updateAll(app, "Song", "Singer", "l'aperitivo", "", true) // before the widget is placed
        assertEquals(listOf("Song", "Singer", "L'APERITIVO"), listOf(text(R.id.widget_title), text(R.id.widget_artist), text(R.id.widget_channel)))
        assertEquals(R.drawable.ic_pause, icon(R.id.widget_btn_play))
        RadioWidget.updateAll(app, "Next", "", "", "", false)
        assertEquals("Next", text(R.id.widget_title))
        assertEquals(R.drawable.ic_play, icon(R.id.widget_btn_play))
    }

    @Test fun artworkIsDownloadedAFailureKeepsItAndNoneShowsTheLogo() {
        val png = File("src/main/res/drawable/ic_play.png").readBytes()
        // Port 0 lets the system pick a free port, which is read back below through
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/art.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { b -> b.write(png) } }
        server.start()
        fun artwork(url: String): Int {
            RadioWidget.updateAll(app, "Song", "", "", url, true)
            // Always waits about two seconds, idling the main looper so that any result the
            // download posts to the main thread gets applied.
            repeat(40) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
            // Samples one pixel, which is expected to match the colour of ic_play.png at that
            // point.
            return (find<ImageView>(R.id.widget_artwork).drawable as BitmapDrawable).bitmap.getPixel(30, 24)
        }
        val url = "http://127.0.0.1:${server.address.port}"
        assertEquals(R.mipmap.ic_launcher, icon(R.id.widget_artwork)) // places the widget
        assertEquals(Color.rgb(46, 160, 67), artwork("$url/art.png"))
        // Only /art.png has a handler, so this request fails and the previously downloaded artwork
        // must stay.
        assertEquals(Color.rgb(46, 160, 67), artwork("$url/missing.png"))
        // The update with no artwork overtakes this download, and the widget must end on the logo
        // even though the earlier download had time to finish.
        RadioWidget.updateAll(app, "Song", "", "", "$url/art.png", true) // still loading at the next update
        artwork("")
        server.stop(0)
        assertEquals(R.mipmap.ic_launcher, icon(R.id.widget_artwork))
    }

    @Test fun artworkAndTitleOpenMainActivity() {
        for (view in listOf(R.id.widget_artwork, R.id.widget_title)) {
            find<View>(view).performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, intent.component?.className)
            assertFalse(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().isFinishing)
        }
    }

    private val service by lazy { Robolectric.setupService(AudioPlayerService::class.java) }

    // Presses the widget's button, then runs the service with the intent that RadioWidget sent.
    private fun press(button: Int) {
        find<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The service reads only the intent's action, so the flags and startId passed here don't
        // matter; idling afterwards lets the prepared listener start the player.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun play(): ShadowMediaPlayer {
        val stream = DataSource.toDataSource(app.getString(R.string.stream_url))
        // Registers the stream URL with the shadow player, with a 60000 ms duration and no
        // preparation delay, so that prepareAsync completes on the next idle.
        ShadowMediaPlayer.addMediaInfo(stream, ShadowMediaPlayer.MediaInfo(60000, 0))
        press(R.id.widget_btn_play)
        return shadowOf(service.player)
    }

    @Test fun playButtonPlaysThenPausesTheStream() {
        val player = play()
        assertEquals(State.STARTED, player.state)
        assertEquals(R.drawable.ic_pause, icon(R.id.widget_btn_play))
        // A second press of the same button is expected to pause the same player object.
        press(R.id.widget_btn_play)
        assertEquals(State.PAUSED, player.state)
        assertEquals(R.drawable.ic_play, icon(R.id.widget_btn_play))
    }

    @Test fun stopButtonReleasesTheStreamAndResetsTheWidget() {
        val player = play()
        press(R.id.widget_btn_stop)
        assertEquals(State.END, player.state)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // After a stop, the widget is expected to return to its default title and channel.
        assertEquals("MIRALIO Radio L'APERITIVO", text(R.id.widget_title) + " " + text(R.id.widget_channel))
        assertEquals(R.mipmap.ic_launcher, icon(R.id.widget_artwork))
        // With the player already null, the stop path skips stop and release and only stops the
        // service again.
        press(R.id.widget_btn_stop) // nothing playing: no harm
    }
}
