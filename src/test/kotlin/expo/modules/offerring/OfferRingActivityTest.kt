/*
 * Tests of the offer screen as the manifest declares it: its texts, its two buttons, its timer and
 * a newer offer taking its place.
 */
package expo.modules.offerring

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The activity is built from the manifest with the same extras the ring's intent carries. A ring
 * posted by hand lets the tests see the screen cancel it.
 */
@RunWith(RobolectricTestRunner::class)
class OfferRingActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    /**
     * These extras mirror the ring intent's extras. The search id is the Long 42, which matches
     * the id used by ringing().
     */
    private fun offer(title: String, seconds: Int = 30) =
        Intent(app, OfferRingActivity::class.java)
            .putExtra("search", 42L)
            .putExtra("title", title)
            .putExtra("body", "Pickup in 3 min")
            .putExtra("seconds", seconds)

    /**
     * The content view is one ViewGroup whose children must all be TextViews, in the order title,
     * body, Open, Dismiss. Any other kind of child would fail the cast.
     */
    private fun views(activity: OfferRingActivity): List<TextView> {
        val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return (0 until layout.childCount).map { layout.getChildAt(it) as TextView }
    }

    private fun texts(activity: OfferRingActivity) = views(activity).map { it.text.toString() }

    private fun click(activity: OfferRingActivity, text: String) {
        // The button is found by its label, so renaming a label breaks these tests.
        views(activity).first { it.text == text }.performClick()
    }

    /**
     * The notification is posted under the ring's tag "offer-ring" and id 42, on its channel, as
     * the service would post it.
     */
    private fun ringing() {
        manager.notify("offer-ring", 42, Notification.Builder(app, "offer_ring_v1").build())
    }

    /**
     * Moving the main looper's clock forward runs any delayed callbacks that fall due, such as the
     * close timer.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun showsTheOfferAndDismissCancelsTheRingAndCloses() {
        ringing()
        val activity = Robolectric.buildActivity(OfferRingActivity::class.java, offer("New offer")).setup().get()

        assertEquals(listOf("New offer", "Pickup in 3 min", "Open", "Dismiss"), texts(activity))
        click(activity, "Dismiss")
        assertNull(shadowOf(manager).getNotification("offer-ring", 42))
        assertTrue(activity.isFinishing)
        // Dismiss must start no other activity, unlike Open.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun openCancelsTheRingAndStartsTheLaunchActivity() {
        // This registers a launcher activity for the app's package, so the launch intent that Open
        // starts resolves to MainActivity.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val main = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = app.packageName; name = "com.almo.rider.MainActivity" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, main)
        ringing()
        val activity = Robolectric.buildActivity(OfferRingActivity::class.java, offer("New offer")).setup().get()

        click(activity, "Open")
        assertNull(shadowOf(manager).getNotification("offer-ring", 42))
        // Open must cancel the ring, start the launch activity and then finish.
        assertEquals("com.almo.rider.MainActivity", shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closesAfterSecondsAndANewerOfferReplacesTheShownOneAndRestartsTheTimer() {
        // The ring's CLEAR_TOP intent reaches onNewIntent only in a singleTop activity.
        val info = app.packageManager.getActivityInfo(ComponentName(app, OfferRingActivity::class.java), 0)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode)
        // The first offer has a 20 second timer and 15 seconds pass before a 25 second offer
        // arrives. If the old timer were still running, the screen would close 5 seconds later.
        val controller = Robolectric.buildActivity(OfferRingActivity::class.java, offer("First offer", 20)).setup()
        idle(15)
        controller.newIntent(offer("Second offer", 25))

        // The texts are replaced in place: there are still four views, not four more.
        assertEquals("Second offer", texts(controller.get())[0])
        assertEquals(4, texts(controller.get()).size)
        // 24 seconds after the new offer the screen is still open. One more second reaches the new
        // 25 second limit and it closes.
        idle(24)
        assertFalse(controller.get().isFinishing)
        idle(1)
        assertTrue(controller.get().isFinishing)
    }
}
