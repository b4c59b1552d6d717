/*
 * Downloads videos one at a time inside a started foreground service. Callers go through
 * startService, and onStartCommand appends each request to downloadList; if nothing is running, it
 * launches downloadFile on an IO coroutine. downloadFile shows a foreground notification with a
 * cancel action and skips files already on disk. Otherwise it starts a PRDownloader request whose
 * completion, error and cancel callbacks all go to manageDownloadQueue. That method drops the
 * finished head and either starts the next item or writes a final status and leaves the
 * foreground. The item at index 0 is the one being downloaded, so the list and
 * isDownloadInProgress must change together.
 */
package solmerix.target.augmetic.warrior.utils

import aculix.core.extensions.toast

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.model.VideoToBeDownloaded

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader

import java.io.File
import java.util.ArrayList
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FileDownloadService : Service() {

    /**
     * Outcome of one queue item; only the last item's outcome reaches the final notification text.
     */
    enum class DownloadResult {
        COMPLETED, ERROR, CANCELED, ALREADY_EXIST
    }

    lateinit var notificationManager: NotificationManager
    lateinit var notificationBuilder: NotificationCompat.Builder
    /**
     * Set when the first item starts and cleared only once the queue empties, so it decides
     * whether a new request merely waits in the list.
     */
    private var isDownloadInProgress = false
    val notificationId = 1
    /**
     * Index 0 is the active download; later entries wait their turn.
     */
    private val downloadList = ArrayList<VideoToBeDownloaded>()
    /**
     * PRDownloader id of the active request, targeted by the cancel action; it stays 999 until the
     * first request starts.
     */
    private var downloadId = 999
    /**
     * Throttle notification progress to roughly every 3000 ms. startTime begins at 0, so the first
     * progress callback sets elapsedTime to the full current epoch millis and the second one
     * triggers an update.
     */
    var startTime = 0L
    var elapsedTime = 0L

    companion object {
        const val VIDEO_NAME = "video_name"
        const val VIDEO_DOWNLOAD_URL = "video_url"
        const val VIDEO_SUBJECT_NAME = "video_subject_name"
        const val ACTION_DOWNLOAD_FILE = "download_file"
        const val ACTION_CANCEL_DOWNLOAD = "cancel_download"

        /**
         * A null context starts nothing.
         */
        fun startService(context: Context?, videoTitle: String, downloadUrl: String, subjectName: String) {
            val intent = Intent(context, FileDownloadService::class.java)
            intent.putExtra(VIDEO_NAME, videoTitle)
            intent.putExtra(VIDEO_DOWNLOAD_URL, downloadUrl)
            intent.putExtra(VIDEO_SUBJECT_NAME, subjectName)
            intent.action = ACTION_DOWNLOAD_FILE
            context?.startService(intent)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            when {
                intent.action != null -> {
                    when (intent.action) {
                        ACTION_DOWNLOAD_FILE -> {
                            val videoName = intent.getStringExtra(VIDEO_NAME)
                            val downloadUrl = intent.getStringExtra(VIDEO_DOWNLOAD_URL)
                            val videoSubjectName = intent.getStringExtra(VIDEO_SUBJECT_NAME)
                            val vt = VideoToBeDownloaded(videoName, downloadUrl, videoSubjectName)
                            downloadList.add(vt)
                            if (isDownloadInProgress) {
                                // if a file download is already running
                                toast(
                                    getString(R.string.text_video_added_to_queue)
                                )
                            } else {
                                toast(
                                    getString(R.string.text_downloading_video)
                                )
                                isDownloadInProgress = true // true to say the download operation is running now
                                // Only the first request of a run starts here; later ones are
                                // started by manageDownloadQueue when the previous one ends.
                                GlobalScope.launch(Dispatchers.IO) {
                                    downloadFile(
                                        this@FileDownloadService,
                                        vt
                                    )
                                }
                            }
                        }
                        // Sent by the notification's Cancel button; only the active request is
                        // cancelled, and its cancel listener then moves on to the next queued
                        // item.
                        ACTION_CANCEL_DOWNLOAD -> {
                            PRDownloader.cancel(downloadId)
                        }
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Runs once per queue item, rebuilding the builder and calling startForeground with the same
     * id, which replaces the previous item's notification.
     */
    private fun createNotification(context: Context, videoName: String) {
        val notificationIntent = Intent(this, FileDownloadService::class.java)
        notificationIntent.action = ACTION_CANCEL_DOWNLOAD
        val pendingIntent = PendingIntent.getService(context, 0, notificationIntent, 0)

        notificationBuilder = NotificationCompat.Builder(context, NotificationUtils.DOWNLOAD_SERVICE_CHANNEL_ID)
        notificationBuilder.setSmallIcon(R.mipmap.app_icon)
            .setContentTitle(videoName)
            .setAutoCancel(false)
            .setProgress(100, 0, false)
            .addAction(R.drawable.ic_cancel, getString(R.string.text_cancel), pendingIntent)

        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one given to the builder, or the notification has no
            // channel on Android O and above.
            val channel = NotificationUtils.createLowImpNotificationChannel(
                NotificationUtils.DOWNLOAD_SERVICE_CHANNEL_ID,
                NotificationUtils.DOWNLOAD_SERVICE_CHANNEL_NAME
            )
            notificationBuilder.setChannelId(NotificationUtils.DOWNLOAD_SERVICE_CHANNEL_ID)
            notificationManager.createNotificationChannel(channel)
        }
        startForeground(notificationId, notificationBuilder.build())
    }

    private fun downloadFile(context: Context, videoToBeDownloadedFile: VideoToBeDownloaded) {
        createNotification(context, videoToBeDownloadedFile.name)
        // Files go to filesDir/DIR_VIDEO/subjectName/name.mp4, for example a video "Intro" in
        // subject "Physics" becomes filesDir/twbm.m/Physics/Intro.mp4.
        val file = File(context.filesDir, "${Constants.DIR_VIDEO}/${videoToBeDownloadedFile.subjectName}")
        if (!file.exists())
            file.mkdirs()
        val dirPath = file.absolutePath

        // Matching on the final file name means a second video with the same title in the same
        // subject counts as already downloaded.
        if (!File("$dirPath/${videoToBeDownloadedFile.name}.mp4").exists()) {
            downloadId = PRDownloader.download(
                videoToBeDownloadedFile.downloadUrl,
                dirPath,
                "${videoToBeDownloadedFile.name}.mp4"
            ).build()
                .setOnStartOrResumeListener { }
                .setOnPauseListener { }
                .setOnCancelListener {
                    manageDownloadQueue(context, DownloadResult.CANCELED)
                }
                .setOnProgressListener { progress ->
                    val progress = (progress.currentBytes.toDouble()/progress.totalBytes * 100).toInt()
                    if (elapsedTime > 3000) {
                        // Posted to the main looper so the shared builder and timers are only
                        // touched there.
                        Handler(Looper.getMainLooper()).post {
                            notificationBuilder.setProgress(100, progress, false)
                            notificationManager.notify(notificationId, notificationBuilder.build())
                            startTime = System.currentTimeMillis()
                            elapsedTime = 0
                        }
                    } else {
                        elapsedTime = Date().time - startTime
                    }
                }
                .start(object : OnDownloadListener {
                    override fun onDownloadComplete() {
                        manageDownloadQueue(context, DownloadResult.COMPLETED)
                    }

                    override fun onError(error: com.downloader.Error?) {
                        manageDownloadQueue(context, DownloadResult.ERROR)
                    }
                })
        } else {
            // On the main thread, as the download callbacks are, which alone change the queue.
            Handler(Looper.getMainLooper()).post { manageDownloadQueue(context, DownloadResult.ALREADY_EXIST) }
        }
    }

    /**
     * Removes the finished head, so it must run exactly once per started item or the queue and the
     * active download fall out of step.
     */
    private fun manageDownloadQueue(context: Context, downloadResult: DownloadResult) {
        downloadList.removeAt(0)
        if (downloadList.size > 0) {
            // The next item is started straight from the callback that finished the previous one,
            // reusing the same notification id.
            downloadFile(context, downloadList[0])
        } else {
            isDownloadInProgress = false
            // Drops the Cancel action, since nothing is left to cancel.
            notificationBuilder.mActions.clear()
            // A maximum of 0 hides the progress bar.
            notificationBuilder.setProgress(0, 0, false)
            when (downloadResult) {
                DownloadResult.COMPLETED -> notificationBuilder.setContentText("Download complete")
                DownloadResult.ERROR -> notificationBuilder.setContentText("Error downloading video")
                DownloadResult.CANCELED -> notificationBuilder.setContentText("Download canceled")
                DownloadResult.ALREADY_EXIST -> notificationBuilder.setContentText("Video is already downloaded")
            }
            notificationManager.notify(notificationId, notificationBuilder.build())
            // Passing false leaves the final status notification visible; the service leaves the
            // foreground here but is not stopped.
            stopForeground(false)
        }
    }
}
