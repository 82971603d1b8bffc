/*
 * The start: does the host's part, with Robolectric as Android and Firebase's delivery by hand. It
 * starts the dispatch back end stand-in with the live receipts given, saves its address (and muted)
 * as the app would, puts the phone asleep, hands the push to OfferMessagingService and prints what
 * happens, then opens the ring as the system does and prints the offer screen. Run it with the
 * README's command; the plain test run leaves it out.
 */
package expo.modules.offerring

import android.app.Notification
import android.app.NotificationManager
import android.os.PowerManager
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import dispatch.DispatchBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfferRingStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val live = System.getProperty("live", "").split(',').filter { it.isNotBlank() }.toSet()
        DispatchBackend(live).use { backend ->
            val preferences = app.getSharedPreferences("offer_ring", 0).edit().putString("apiUrl", backend.url)
            System.getProperty("muted")?.let { preferences.putBoolean("muted", it.toBoolean()) }
            preferences.commit()
            shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(false)

            val data = listOf("title", "message", "body").mapNotNull { key -> System.getProperty(key)?.let { key to it } }
            Robolectric.setupService(OfferMessagingService::class.java).onMessageReceived(
                RemoteMessage.Builder("rider").setData(data.toMap()).build()
            )

            val posted = shadowOf(manager).activeNotifications
            // The stand-in's normal handling always posts on its own channel, so a push without it rang.
            println("rang: ${posted.none { it.notification.channelId == "expo_default" }}")
            for (status in posted) {
                val note = status.notification
                println(
                    "notification: tag=${status.tag} id=${status.id} title=${note.extras.getString(Notification.EXTRA_TITLE)} " +
                        "text=${note.extras.getString(Notification.EXTRA_TEXT)} channel=${note.channelId} timeout=${note.timeoutAfter}"
                )
            }
            println("back end received: ${backend.received}")
            val ring = posted.firstOrNull { it.tag == "offer-ring" }?.notification
            println("ring still there: ${ring != null}")

            val pending = ring?.fullScreenIntent ?: ring?.contentIntent ?: return
            val screen = Robolectric.buildActivity(OfferRingActivity::class.java, shadowOf(pending).savedIntent).setup().get()
            val layout = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            println("offer screen: " + (0 until layout.childCount).map { (layout.getChildAt(it) as TextView).text })
        }
    }
}
