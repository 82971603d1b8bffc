/*
 * Tests of the offer push service as Robolectric creates it: the ring, the hand-on to the normal
 * handling, and the receipt report to the dispatch back end stand-in.
 */
package expo.modules.offerring

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.PowerManager
import android.os.Process
import com.almo.rider.R
import com.google.firebase.messaging.RemoteMessage
import dispatch.DispatchBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric builds a fresh application for each test, so notifications, channels and the
 * "offer_ring" preferences start out empty in every test.
 */
@RunWith(RobolectricTestRunner::class)
class OfferMessagingServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * The tests steer the service through this "offer_ring" file. Writes use commit(), which
     * writes synchronously, so the next push already sees "muted" or "apiUrl".
     */
    private val preferences = app.getSharedPreferences("offer_ring", 0)

    @Before
    fun asleep() {
        // The screen is off before every test, so a valid ring push rings by default. The
        // plain-view test turns the screen back on itself.
        shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(false)
    }

    /**
     * For example, ring(42, ",\"seconds\":20") gives
     * {"ring":{"search":42,"receipt":"r-42","seconds":20}}. The receipt is always "r-" plus the
     * search id, which the back end's live set is matched against.
     */
    private fun ring(search: Long, extra: String = "") =
        """{"ring":{"search":$search,"receipt":"r-$search"$extra}}"""

    /**
     * Every push carries a title and a message. A null body leaves the "body" key out, which
     * models a push with no ring at all. Each call sets up a new service instance.
     */
    private fun push(body: String?) {
        val data = mutableMapOf("title" to "New offer", "message" to "Pickup in 3 min")
        body?.let { data["body"] = it }
        Robolectric.setupService(OfferMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("rider").setData(data).build())
    }

    /**
     * The ring is looked up by the tag "offer-ring" with the search id as the notification id.
     */
    private fun rung(search: Long): Notification? = shadowOf(manager).getNotification("offer-ring", search.toInt())

    /**
     * The normal handling posts only on "expo_default", so counting notifications on that channel
     * counts the pushes that were handed on.
     */
    private fun handedOn() = shadowOf(manager).allNotifications.filter { it.channelId == "expo_default" }

    @Test
    fun ringPushPostsTheInsistentRingThatOpensTheOfferScreen() {
        push(ring(42, ""","seconds":20"""))

        val note = rung(42)!!
        assertEquals("offer_ring_v1", note.channelId)
        // The ring's seconds become timeoutAfter in milliseconds: 20 becomes 20000.
        assertEquals(20_000L, note.timeoutAfter)
        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or times out.
        assertTrue(note.flags and Notification.FLAG_INSISTENT != 0)
        val channel = manager.getNotificationChannel("offer_ring_v1")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        // The channel sound must be the raw ringtone, addressed by package name and resource id.
        assertEquals("android.resource://com.almo.rider/${R.raw.orderringtone}", channel.sound.toString())
        // savedIntent is the intent inside the PendingIntent. The offer screen reads search,
        // title, body and seconds from it.
        val intent = shadowOf(note.contentIntent).savedIntent
        assertEquals(OfferRingActivity::class.java.name, intent.component!!.className)
        assertEquals(42L, intent.getLongExtra("search", 0))
        assertEquals("New offer", intent.getStringExtra("title"))
        assertEquals("Pickup in 3 min", intent.getStringExtra("body"))
        assertEquals(20, intent.getIntExtra("seconds", 0))
        // Only one notification is posted, so a ring replaces the normal handling rather than
        // adding to it.
        assertEquals(1, shadowOf(manager).size())
    }

    @Test
    fun pushesThatCannotRingGoToTheNormalHandling() {
        // These are four pushes that cannot ring: no body, JSON without "ring", search id 0, and a
        // body that is not JSON. Each one must fall back to the normal handling.
        listOf(null, """{"other":1}""", ring(0), "not json").forEach(::push)

        assertEquals("New offer", handedOn().first().extras.getString(Notification.EXTRA_TITLE))
        // The normal handling uses the data map's hashCode as the id. The four pushes carry
        // different data, so they get four ids and none replaces another.
        assertEquals(4, handedOn().size)
        assertEquals(4, shadowOf(manager).size())
    }

    @Test
    fun secondsDefaultTo30AndAreClampedTo5Through60() {
        push(ring(1))
        push(ring(2, ""","seconds":2"""))
        // With no seconds the timer is 30; 2 is raised to 5 and 120 is lowered to 60.
        push(ring(3, ""","seconds":120"""))

        assertEquals(30_000L, rung(1)!!.timeoutAfter)
        assertEquals(5_000L, rung(2)!!.timeoutAfter)
        assertEquals(60, shadowOf(rung(3)!!.contentIntent).savedIntent.getIntExtra("seconds", 0))
    }

    @Test
    fun mutedNotificationsOffOrBlockedChannelPostNoRing() {
        // Three separate blocks, each undone before the next push: muted in preferences,
        // notifications turned off for the app, and the ring channel already created at
        // IMPORTANCE_NONE.
        preferences.edit().putBoolean("muted", true).commit()
        push(ring(1))
        preferences.edit().putBoolean("muted", false).commit()
        shadowOf(manager).setNotificationsEnabled(false)
        push(ring(2))
        shadowOf(manager).setNotificationsEnabled(true)
        manager.createNotificationChannel(
            NotificationChannel("offer_ring_v1", "Offer rings", NotificationManager.IMPORTANCE_NONE)
        )
        push(ring(3))

        // The elvis chain gives null only when none of the three rings was posted.
        assertNull(rung(1) ?: rung(2) ?: rung(3))
        assertEquals(3, handedOn().size)
    }

    @Test
    fun appInPlainViewRingsOnlyWhenAsleepLockedOrInTheBackground() {
        // With the screen on and the keyguard unlocked the app counts as in plain view, so push 1
        // is handed on.
        shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(true)
        push(ring(1))
        assertNull(rung(1))
        assertEquals(1, handedOn().size)

        // The keyguard lock alone is enough to ring, even with the screen on.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        push(ring(2))
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)
        // The keyguard is unlocked again, but this process is listed as IMPORTANCE_CACHED, which
        // is background, so push 3 rings.
        val background = ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid()
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(background))
        push(ring(3))
        assertNotNull(rung(2))
        assertNotNull(rung(3))
    }

    @Test
    fun receiptIsReportedAndARingNoLongerLiveIsCancelled() {
        // Only "r-1" is live. The assertion right after the pushes needs each report finished by
        // the time onMessageReceived returns. Ring 2 gets live:false and is cancelled.
        DispatchBackend(setOf("r-1")).use { backend ->
            preferences.edit().putString("apiUrl", backend.url).commit()
            push(ring(1))
            push(ring(2))

            assertEquals(listOf("r-1", "r-2"), backend.received)
            assertNotNull(rung(1))
            assertNull(rung(2))
        }
    }

    @Test
    fun receiptReportRules() {
        DispatchBackend(emptySet()).use { backend ->
            preferences.edit().putString("apiUrl", "${backend.url}/").commit()
            push(ring(1))
            assertEquals(listOf("r-1"), backend.received)
            assertNull(rung(1))

            // Push 2 has no receipt and push 3 is sent with no apiUrl saved. Neither is reported,
            // and both rings stay.
            push("""{"ring":{"search":2}}""")
            preferences.edit().remove("apiUrl").commit()
            push(ring(3))
            assertEquals(listOf("r-1"), backend.received)
            assertNotNull(rung(2))
            assertNotNull(rung(3))

            // A wrong path never reaches the receipt handler, and the ring stays.
            preferences.edit().putString("apiUrl", "${backend.url}/elsewhere").commit()
            push(ring(4))
            assertNotNull(rung(4))
        }
        // The server is closed, so the report cannot connect. The ring still stays, so a failed
        // report keeps the ring.
        val down = DispatchBackend(emptySet()).apply { close() }
        preferences.edit().putString("apiUrl", down.url).commit()
        push(ring(5))
        assertNotNull(rung(5))
    }
}
