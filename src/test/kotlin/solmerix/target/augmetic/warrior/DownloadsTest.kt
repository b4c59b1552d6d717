/*
 * Covers video downloads end to end. The app fetches a video's download links from a backend whose
 * base URL the tests set in the warrior.backend.url system property, offers the qualities found,
 * and hands the chosen link to FileDownloadService, which the tests then build and feed intents to
 * themselves. Each test instance starts a VideoBackend that serves files from a temporary folder.
 * A test points the property at a bare ServerSocket instead when it must control when and how
 * requests are answered. Finished files are then checked under the app's files directory, in the
 * Downloads screen, and by playing and deleting them.
 */
package solmerix.target.augmetic.warrior

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import backend.VideoBackend
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import com.afollestad.materialdialogs.list.getRecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import solmerix.target.augmetic.warrior.activity.PlayerActivity
import solmerix.target.augmetic.warrior.fragment.ProfileFragment
import solmerix.target.augmetic.warrior.utils.FileDownloadService
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files

class DownloadsTest : AppTest() {

    private val folder = Files.createTempDirectory("videos").toFile()
    /**
     * JUnit builds a new instance for each test, so each test gets its own folder and server. init
     * sets the property before any test launches the app.
     */
    private val backend = VideoBackend(folder).start()

    init {
        System.setProperty("warrior.backend.url", backend.baseUrl)
    }

    @After
    fun stopBackend() {
        // The property is cleared as well, so a URL a test set for itself does not reach the next
        // test.
        backend.stop()
        System.clearProperty("warrior.backend.url")
    }

    /** The backend's file for the video id and quality, with [size] bytes of its own. */
    private fun hold(id: Int, quality: String, size: Int) =
        File(folder, "$id/$quality.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { (it % 7 + id).toByte() }) }

    private fun downloaded(subject: String, name: String) = File(app.filesDir, "twbm.m/$subject/$name.mp4")

    /** Taps the download icon of a latest-videos row and waits for the answer. */
    private fun FragmentActivity.tapDownload(row: Int) {
        // The dialogs shown so far are counted first, so the one at that index is the new fetching
        // dialog, whatever was shown before it.
        val before = ShadowDialog.getShownDialogs().size
        shownFragment().list(R.id.rvLatestVideo).tapRow(row, R.id.ivDownloadLatestVideoItem)
        val fetching = ShadowDialog.getShownDialogs()[before]
        assertTrue(collectTexts(fetching.window!!.decorView).contains(app.getString(R.string.text_fetch_download_links)))
        // The fetch is over once this dialog closes. The quality dialog or an error toast comes
        // next.
        waitFor { !fetching.isShowing }
    }

    /** In the quality dialog: the quality at [index] → Download; returns the service's intent. */
    private fun chooseQuality(index: Int): Intent {
        val dialog = latestDialog() as MaterialDialog
        dialog.checkItem(index)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // The app only sends the start request. The test builds and runs the service from this
        // intent itself.
        return shadowOf(app).nextStartedService
    }

    private fun notificationText(): String? =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1)
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun downloadedVideosOfTwoSubjectsAreListedPlayedAndDeleted() {
        // Video 1 has 360p and 720p files, while video 2 has only 480p. The sizes differ, so each
        // downloaded copy can be matched to its source.
        hold(1, "360p", 1000)
        val high = hold(1, "720p", 300_000)
        val medium = hold(2, "480p", 200_000)
        seed("latest_videos", video(1, "computer"), video(2, "kaydo"))
        val main = becomePremium()
        main.openTab(R.id.latestVideoFragment)

        // A premium user sees the newest first, so row 1 is Video 1 (timestamp 1000) and row 0 is
        // Video 2. Index 1 of Video 1's qualities is high, which is the 720p file, and Video 2's
        // only quality is the 480p one.
        main.tapDownload(1)
        val qualities = (latestDialog() as MaterialDialog).getRecyclerView()
        assertEquals(
            listOf(app.getString(R.string.text_video_low_quality), app.getString(R.string.text_video_high_quality)),
            qualities.rowTexts().map { it.first() }
        )
        val first = chooseQuality(1)
        main.tapDownload(0)
        val second = chooseQuality(0)

        // one service downloads one video at a time and queues the next
        val service: ServiceController<FileDownloadService> = Robolectric.buildService(FileDownloadService::class.java, first).create()
        // Start ids 1 and 2 stand for two separate start requests. The second arrives while the
        // first download runs, so the service queues it.
        service.startCommand(0, 1)
        assertEquals(app.getString(R.string.text_downloading_video), latestToast())
        service.withIntent(second).startCommand(0, 2)
        assertEquals(app.getString(R.string.text_video_added_to_queue), latestToast())
        waitFor { notificationText() == "Download complete" }
        // Both files are copied byte for byte under the subject's folder, each named after its
        // video.
        assertTrue(high.readBytes().contentEquals(downloaded("computer", "Video 1").readBytes()))
        assertTrue(medium.readBytes().contentEquals(downloaded("kaydo", "Video 2").readBytes()))

        // Downloads lists each non-empty folder of a known subject with its count
        downloaded("kaydo", "Video 3").writeText("3")
        downloaded("not_a_subject", "Video 4").apply { parentFile!!.mkdirs(); writeText("4") }
        File(app.filesDir, "twbm.m/sahitya").mkdirs()
        main.tapProfileItem(R.id.navItemDownloadsProfile)
        // The subject list is filled asynchronously, and an adapter being set marks it as ready.
        waitFor { main.shownFragment().list(R.id.rvDownloadsSubject).adapter != null }
        val subjects = main.shownFragment().list(R.id.rvDownloadsSubject)
        // Compared as a set, because this test does not fix the row order.
        assertEquals(setOf(listOf("Computer", "1 Video"), listOf("Kaydo", "2 Videos")), subjects.rowTexts().toSet())

        // a subject's videos: tap plays the file, delete asks and removes file and row
        val computer = subjects.rowTexts().indexOf(listOf("Computer", "1 Video"))
        subjects.tapRow(computer)
        waitFor { main.shownFragment().list(R.id.rvDownloadsVideo).adapter != null }
        val videos = main.shownFragment().list(R.id.rvDownloadsVideo)
        assertEquals(listOf(listOf("Video 1.mp4")), videos.rowTexts())
        videos.tapRow(0, R.id.tvNameDownloadsVideoItem)
        val play = shadowOf(main).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // The play intent carries the local file's URI rather than a stream URL.
        assertEquals(Uri.fromFile(downloaded("computer", "Video 1")).toString(), play.getStringExtra(PlayerActivity.MEDIA_URI_STRING))

        videos.tapRow(0, R.id.ivDeleteDownloadsVideoItem)
        (latestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // Deleting happens only after the confirmation's positive button.
        idle()
        assertFalse(downloaded("computer", "Video 1").exists())
        assertEquals(0, videos.adapter!!.itemCount)
    }

    @Test
    fun freeUserInDownloadsGetsThePlanDialogWhoseBuyLeadsToProfile() {
        // Nothing is seeded, and the plan dialog from the start screen is not closed. The dialog
        // tapped below is the newest one, shown for Downloads.
        val main = openMain()
        main.tapProfileItem(R.id.navItemDownloadsProfile)
        (latestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        idle()

        assertEquals(app.getString(R.string.text_how_to_buy_note), latestToast())
        assertTrue(main.shownFragment() is ProfileFragment)
    }

    @Test
    fun missingLinksShowTheirMessages() {
        // Video 2 gets an empty folder on the backend and video 1 gets none. A free user sees the
        // oldest first, so row 0 is Video 1 and row 1 is Video 2.
        File(folder, "2").mkdirs()
        seed("latest_videos", video(1), video(2))
        val main = openMain()
        (latestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()

        // The plan dialog is closed first so the rows can be tapped. Video 1 has no folder on the
        // backend and gives the fetch error; Video 2's folder is empty and gives the no-links
        // error.
        main.tapDownload(0)
        assertEquals(app.getString(R.string.error_fetch_download_links), latestToast())
        main.tapDownload(1)
        assertEquals(app.getString(R.string.error_no_download_links), latestToast())
        // With the backend stopped, a file added for Video 1 does not help: the request fails and
        // the fetch error shows again.
        backend.stop()
        hold(1, "360p", 10)
        main.tapDownload(0)
        assertEquals(app.getString(R.string.error_fetch_download_links), latestToast())
    }

    /** Taps the download icons of two rows while the first request waits: only the second answer shows. */
    private fun FragmentActivity.secondTapReplacesTheFirst(list: Int, icon: Int, links: ServerSocket) {
        shownFragment().list(list).tapRow(0, icon)
        // The first request is accepted but never answered, which keeps the app waiting on it.
        val first = links.accept()
        shownFragment().list(list).tapRow(1, icon)
        val fetching = latestDialog()
        links.accept().use { second ->
            idle()
            assertEquals(null, latestToast())
            assertTrue(fetching.isShowing)
            // The answer holds a single 360p link, so the quality dialog must list only the low
            // quality.
            answer(second, "{\"data\":{\"360p\":\"http://127.0.0.1/2.mp4\"}}")
        }
        // The unanswered first request is closed only after the second one is answered. The dialog
        // that follows must still come from the second answer.
        first.close()
        waitFor { !fetching.isShowing }
        assertEquals(listOf(listOf(app.getString(R.string.text_video_low_quality))), (latestDialog() as MaterialDialog).getRecyclerView().rowTexts())
        latestDialog().dismiss()
    }

    @Test
    fun aSecondDownloadTapWhileTheFirstIsFetchingShowsOnlyTheSecondAnswer() {
        // Port 0 picks a free port, and a backlog of 2 holds both link requests until they are
        // accepted.
        val links = ServerSocket(0, 2, InetAddress.getLoopbackAddress())
        // Replaces the URL set in init; stopBackend clears it afterwards.
        System.setProperty("warrior.backend.url", "http://127.0.0.1:${links.localPort}/videos/")
        seed("latest_videos", video(1), video(2))
        seed("subjects/computer/videos", video(1), video(2))
        val main = becomePremium()
        main.openTab(R.id.latestVideoFragment)
        main.secondTapReplacesTheFirst(R.id.rvLatestVideo, R.id.ivDownloadLatestVideoItem, links)

        // Row 11 of the subjects list opens a subject's video list, where the same check runs
        // again.
        main.openTab(R.id.subjectsFragment).list(R.id.rvSubjects).tapRow(11)
        main.secondTapReplacesTheFirst(R.id.rvSubjectVideos, R.id.ivDownloadSubjectVideosItem, links)
        links.close()
    }

    @Test
    fun cancelAndExistingFileEndWithTheirStatus() {
        // A backlog of 1 and a response that never finishes keep the download stalled partway
        // through the file.
        val stalled = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        FileDownloadService.startService(app, "Video 9", "http://127.0.0.1:${stalled.localPort}/9.mp4", "computer")
        val service = Robolectric.buildService(FileDownloadService::class.java, shadowOf(app).nextStartedService).create()
        service.startCommand(0, 1)
        val connection = stalled.accept()
        // Content-Length promises 1000 bytes but only four are sent, so the service keeps waiting
        // for the rest.
        connection.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 1000\r\n\r\npart".toByteArray())
        // Waits until the service runs in the foreground with its notification, while nothing is
        // posted yet under id 1.
        waitFor { notificationText() == null && shadowOf(service.get()).lastForegroundNotification != null }

        // The first action of the foreground notification is the cancel. Its saved intent is fed
        // to the service as a new start command, as a tap on it would deliver.
        val cancel = shadowOf(service.get()).lastForegroundNotification.actions[0].actionIntent
        service.withIntent(shadowOf(cancel).savedIntent).startCommand(0, 2)
        // The connection is closed after the cancel arrives, ending the stalled read.
        connection.close()
        waitFor { notificationText() == "Download canceled" }
        assertFalse(downloaded("computer", "Video 9").exists())
        stalled.close()

        // A file already at the target path must be left as it is.
        downloaded("computer", "Video 9").apply { parentFile!!.mkdirs(); writeText("kept") }
        // No test server listens on that port, so no download can supply the file.
        service.withIntent(Intent(app, FileDownloadService::class.java).setAction(FileDownloadService.ACTION_DOWNLOAD_FILE)
            .putExtra(FileDownloadService.VIDEO_NAME, "Video 9").putExtra(FileDownloadService.VIDEO_DOWNLOAD_URL, "http://127.0.0.1:1/9.mp4")
            .putExtra(FileDownloadService.VIDEO_SUBJECT_NAME, "computer")).startCommand(0, 3)
        waitFor { notificationText() == "Video is already downloaded" }
        assertEquals("kept", downloaded("computer", "Video 9").readText())
    }
}
