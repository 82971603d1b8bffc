/*
 * Makes the offer ring's notification channel, offer_ring_v1, and finds it again as the system
 * holds it.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager

object ChannelFactory {

    private const val ID = "offer_ring_v1"

    /** The ring channel under the user-visible [name], at high importance. */
    fun create(name: String): NotificationChannel =
        NotificationChannel(ID, name, NotificationManager.IMPORTANCE_HIGH)

    /** Shows the ring whole on the lock screen. */
    fun configure(channel: NotificationChannel) {
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    /** The ring channel as [manager] holds it (with the user's changes), or null before it is made. */
    fun find(manager: NotificationManager): NotificationChannel? = manager.getNotificationChannel(ID)
}
