/*
 * Stand-in for Expo's push service: an Android Service whose onMessageReceived is the normal
 * handling, a plain notification with the push's title and message on a channel of its own.
 */
package expo.modules.notifications.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(message: RemoteMessage) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel("expo_default", "Notifications", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val note = Notification.Builder(this, "expo_default")
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(message.data["title"])
            .setContentText(message.data["message"])
            .build()
        manager.notify(message.data.hashCode(), note)
    }
}
