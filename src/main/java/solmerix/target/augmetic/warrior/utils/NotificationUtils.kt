/*
 * Builds a silent, low-importance notification channel for download notifications. The caller
 * still has to register the returned channel with a NotificationManager before posting to it.
 */
package solmerix.target.augmetic.warrior.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Color

object NotificationUtils {
    const val DOWNLOAD_SERVICE_CHANNEL_ID = "100"
    const val DOWNLOAD_SERVICE_CHANNEL_NAME = "Download Videos Notification"

    fun createLowImpNotificationChannel(
        channelId: String,
        channelName: String
    ): NotificationChannel {

        val notificationChannel = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_LOW
        )
        notificationChannel.apply {
            enableLights(true)
            lightColor = Color.GREEN
            // Null sound and attributes keep the channel silent, so frequent updates make no
            // noise.
            setSound(null, null)
        }
        return notificationChannel
    }
}
