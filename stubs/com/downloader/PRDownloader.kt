/*
 * Working replacement for PRDownloader (not served by any registry here): downloads a URL over
 * HTTP into the given folder and file name, one thread per download, reporting start, progress,
 * completion, error and cancellation on the main thread. A download is written to a ".temp" file
 * first, so a cancelled or failed one leaves no file under the final name.
 */
package com.downloader

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class Progress(val currentBytes: Long, val totalBytes: Long)

class Error {
    var isServerError = false
    var isConnectionError = false
    var responseCode = 0
}

fun interface OnStartOrResumeListener {
    fun onStartOrResume()
}

fun interface OnPauseListener {
    fun onPause()
}

fun interface OnCancelListener {
    fun onCancel()
}

fun interface OnProgressListener {
    fun onProgress(progress: Progress)
}

interface OnDownloadListener {
    fun onDownloadComplete()
    fun onError(error: Error?)
}

class DownloadRequestBuilder internal constructor(private val url: String, private val dirPath: String, private val fileName: String) {
    fun build() = DownloadRequest(url, dirPath, fileName)
}

class DownloadRequest internal constructor(private val url: String, private val dirPath: String, private val fileName: String) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var onStartOrResumeListener: OnStartOrResumeListener? = null
    /**
     * This stub never calls the pause listener, unlike PRDownloader, whose pause(downloadId) halts
     * a download and reports it here.
     */
    private var onPauseListener: OnPauseListener? = null
    private var onCancelListener: OnCancelListener? = null
    private var onProgressListener: OnProgressListener? = null
    @Volatile
    internal var cancelled = false

    fun setOnStartOrResumeListener(listener: OnStartOrResumeListener) = apply { onStartOrResumeListener = listener }

    fun setOnPauseListener(listener: OnPauseListener) = apply { onPauseListener = listener }

    fun setOnCancelListener(listener: OnCancelListener) = apply { onCancelListener = listener }

    fun setOnProgressListener(listener: OnProgressListener) = apply { onProgressListener = listener }

    /** Starts the download and returns its id, which PRDownloader.cancel takes. */
    fun start(listener: OnDownloadListener): Int {
        val id = PRDownloader.register(this)
        Thread {
            val target = File(dirPath, fileName)
            val temp = File(dirPath, "$fileName.temp")
            try {
                mainHandler.post { onStartOrResumeListener?.onStartOrResume() }
                val connection = URL(url).openConnection() as HttpURLConnection
                if (connection.responseCode >= 400) {
                    val error = Error().apply { isServerError = true; responseCode = connection.responseCode }
                    mainHandler.post { listener.onError(error) }
                    return@Thread
                }
                val total = connection.contentLengthLong
                var done = 0L
                connection.inputStream.use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (!cancelled) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            val progress = Progress(done, total)
                            mainHandler.post { onProgressListener?.onProgress(progress) }
                        }
                    }
                }
                if (cancelled) {
                    temp.delete()
                    mainHandler.post { onCancelListener?.onCancel() }
                } else {
                    temp.renameTo(target)
                    mainHandler.post { listener.onDownloadComplete() }
                }
            } catch (e: IOException) {
                temp.delete()
                val error = Error().apply { isConnectionError = true }
                mainHandler.post { if (cancelled) onCancelListener?.onCancel() else listener.onError(error) }
            } finally {
                PRDownloader.unregister(id)
            }
        }.start()
        return id
    }
}

object PRDownloader {
    private val nextId = AtomicInteger(1)
    private val running = ConcurrentHashMap<Int, DownloadRequest>()

    @JvmStatic
    fun download(url: String, dirPath: String, fileName: String) = DownloadRequestBuilder(url, dirPath, fileName)

    @JvmStatic
    fun cancel(downloadId: Int) {
        running[downloadId]?.cancelled = true
    }

    internal fun register(request: DownloadRequest) = nextId.getAndIncrement().also { running[it] = request }

    internal fun unregister(id: Int) {
        running.remove(id)
    }
}
