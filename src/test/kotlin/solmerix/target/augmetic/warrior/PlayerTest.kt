/*
 * Drives PlayerActivity under Robolectric with the media URI passed as an intent extra, once for
 * an HLS stream and once for a local file. The stream case serves a three-variant master playlist
 * from a one-shot loopback socket. It then checks the loading spinner, the speed dialog, the
 * quality dialog and the override that dialog leaves in the activity's trackSelector, and that
 * stopping the activity leaves the player idle. The file case checks that the quality choice is
 * off and that a stop and restart resumes at the saved position.
 */
package solmerix.target.augmetic.warrior

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import solmerix.target.augmetic.warrior.activity.PlayerActivity
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

class PlayerTest : AppTest() {

    /**
     * setup() creates, starts and resumes the activity before the test touches any view; the uri
     * travels only as the MEDIA_URI_STRING extra.
     */
    private fun play(uri: String) = Robolectric.buildActivity(
        PlayerActivity::class.java,
        Intent(app, PlayerActivity::class.java).putExtra(PlayerActivity.MEDIA_URI_STRING, uri)
    ).setup()

    @Test
    fun streamPlaysWithSpeedAndQualityChoicesAndIsReleasedOnStop() {
        val playlist = """
            #EXTM3U
            #EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360
            360/index.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=2800000,RESOLUTION=1280x720
            720/index.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080
            1080/index.m3u8
            """.trimIndent()
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the player's
        // one connection; binding to loopback keeps the server off the network.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val controller = play("http://127.0.0.1:${server.localPort}/master.m3u8")
        val activity = controller.get()
        val player = activity.findViewById<PlayerView>(R.id.playerView).player as SimpleExoPlayer
        // Checked before the socket answers, while the player still waits for the playlist, so the
        // spinner must be showing here.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pbPlayer).visibility)
        // One connection is accepted and answered with the master playlist, and then the socket
        // closes, so no later request is served.
        server.accept().use { answer(it, playlist) }
        server.close()
        waitFor { player.playbackState == Player.STATE_READY }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pbPlayer).visibility)

        activity.findViewById<View>(R.id.ivSpeed).performClick()
        idle()
        pickFromDialog(app.getString(R.string.text_speed_2x))
        assertEquals(1.5f, player.playbackParameters.speed)

        val quality = activity.findViewById<View>(R.id.ivQuality)
        assertTrue(quality.isEnabled)
        quality.performClick()
        idle()
        val tracks = latestDialog() as AlertDialog
        assertEquals(listOf("360p", "720p", "1080p"), (0 until tracks.listView.count).map { tracks.listView.adapter.getItem(it).toString() })
        // Row 1 is 720p because the rows follow the playlist order, so the override on renderer 0
        // must list track index 1.
        tracks.listView.performItemClick(null, 1, 1)
        idle()
        assertFalse(tracks.isShowing)
        val selector = activity.trackSelector!!
        val chosen = selector.parameters!!.getSelectionOverride(0, selector.currentMappedTrackInfo!!.getTrackGroups(0))!!
        assertEquals(listOf(1), chosen.tracks.toList())

        controller.pause().stop()
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun downloadedFilePlaysWithoutQualityChoiceAndGoesOnWhereLeft() {
        val file = File(app.filesDir, "twbm.m/computer/Video 1.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }
        val controller = play(android.net.Uri.fromFile(file).toString())
        val activity = controller.get()
        val player = activity.findViewById<PlayerView>(R.id.playerView).player as SimpleExoPlayer
        waitFor { player.playbackState == Player.STATE_READY }

        assertFalse(activity.findViewById<View>(R.id.ivQuality).isEnabled)

        // leaving releases the player; coming back builds one at the position left
        player.seekTo(0, 42_000)
        controller.pause().stop().restart().resume()
        assertEquals(42_000L, (activity.findViewById<PlayerView>(R.id.playerView).player as SimpleExoPlayer).currentPosition)
    }
}
