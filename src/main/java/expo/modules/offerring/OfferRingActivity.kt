/*
 * Shows a full-screen offer screen, built in code, over the lock screen. It turns the screen on,
 * keeps it on, and closes itself after a timeout. Both onCreate and onNewIntent call showOffer,
 * which rebuilds the whole layout from the intent extras, so a newer offer replaces the shown one
 * and restarts the timer. Both buttons cancel the "offer-ring" notification for the search id
 * before closing.
 */
package expo.modules.offerring

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.almo.rider.R

/**
 * Shows over the lock screen and lets the rider open or dismiss the offer.
 */
class OfferRingActivity : Activity() {

    /**
     * The handler and the timeout runnable are kept across showOffer calls so that removeCallbacks
     * can find and drop the close queued for an earlier offer.
     */
    val handler = Handler(Looper.getMainLooper())
    val timeout = Runnable { finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 27 added activity methods for showing over the lock screen. Older releases need the
        // deprecated window flags for the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        showOffer(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showOffer(intent)
    }

    fun showOffer(intent: Intent) {
        // A missing search id reads as 0, and the buttons then cancel notification 0 under the
        // offer tag.
        val search = intent.getLongExtra("search", 0)

        val layout =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(28), dp(28), dp(28), dp(28))
                setBackgroundColor(Color.rgb(8, 73, 43))
            }

        layout.addView(textView(intent.getStringExtra("title") ?: "", 28f))
        layout.addView(textView(intent.getStringExtra("body") ?: "", 18f))

        layout.addView(
            button(R.string.offer_ring_open) {
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel("offer-ring", search.toInt())
                // When no launch intent exists, the button only cancels the notification and
                // closes the screen.
                packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
                finish()
            }
        )
        layout.addView(
            button(R.string.offer_ring_dismiss) {
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel("offer-ring", search.toInt())
                finish()
            }
        )

        setContentView(layout)

        // Removing the old callback first leaves only one close queued, so a second offer is not
        // closed early by the first offer's timer. A missing seconds extra defaults to 30.
        handler.removeCallbacks(timeout)
        handler.postDelayed(timeout, intent.getIntExtra("seconds", 30) * 1000L)
    }

    fun textView(text: String, size: Float): TextView =
        TextView(this).apply {
            this.text = text
            textSize = size
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setPadding(0, 0, 0, dp(16))
        }

    fun button(textRes: Int, onClick: () -> Unit): Button =
        Button(this).apply {
            setText(textRes)
            textSize = 20f
            setOnClickListener { onClick() }
            layoutParams =
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(64)
                ).apply { topMargin = dp(12) }
        }

    /**
     * Converts dp to pixels and truncates the result: 28 at density 2.625 gives 73.5, which
     * becomes 73.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Dropping the callback stops a queued finish from running after the activity is destroyed.
     */
    override fun onDestroy() {
        handler.removeCallbacks(timeout)
        super.onDestroy()
    }
}
