/*
 * Stand-in for the aculix core library's extensions (not served by any registry here): exactly
 * the extensions the app calls, written from their callers. Glide loads images and Android's
 * DownloadManager downloads files.
 */
package aculix.core.extensions

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.annotation.LayoutRes
import com.bumptech.glide.Glide

fun Context.toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

/** The id Android gives this app on this device; an account is bound to it. */
fun Context.getDeviceId(): String =
    Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

fun Context.copyTextToClipboard(text: String, toastMessage: String) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    toast(toastMessage)
}

fun Context.openUrl(url: String) =
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

/** Hands the file to Android's download manager, which saves it as Downloads/{name}.{extension}. */
fun Context.downloadFile(url: String, name: String, extension: String): Long {
    val request = DownloadManager.Request(Uri.parse(url))
        .setTitle(name)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$name.$extension")
    return (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
}

/** A frame of the video at this path, or a blank picture when it has none. */
@Suppress("DEPRECATION")
fun String.createThumbnailFromPath(context: Context, kind: Int): Bitmap =
    ThumbnailUtils.createVideoThumbnail(this, kind)
        ?: Bitmap.createBitmap(160, 90, Bitmap.Config.RGB_565)

fun ImageView.loadUrl(url: String) {
    Glide.with(this).load(url).into(this)
}

fun ViewGroup.inflate(@LayoutRes layout: Int): View =
    LayoutInflater.from(context).inflate(layout, this, false)

fun View.makeVisible() {
    visibility = View.VISIBLE
}

fun View.makeInvisible() {
    visibility = View.INVISIBLE
}

fun View.makeGone() {
    visibility = View.GONE
}

/** Hides the button's text and shows the progress bar over it while work runs. */
fun Button.showProgressBar(progressBar: ProgressBar) {
    text = ""
    isEnabled = false
    progressBar.makeVisible()
}

fun Button.hideProgressBar(progressBar: ProgressBar, buttonText: String) {
    progressBar.makeGone()
    isEnabled = true
    text = buttonText
}
