/*
 * Value holder for a stored video: its name, thumbnail bitmap and file path.
 */
package solmerix.target.augmetic.warrior.model

import android.graphics.Bitmap

data class DownloadedVideo(val name: String, val thumbnail: Bitmap, val path: String)
