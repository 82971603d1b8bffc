/*
 * Stand-in for the app's minified notification builder. The caller sets the base notification C
 * (icon, sound, stream, audio attributes, vibration) and the fields below; a() hands them all on to
 * android.app.Notification.Builder.
 */
package unnamed

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

/**
 * Builds a notification for [channelId]: [e] title, [f] text, [t] category, [k] priority,
 * [w] visibility, [g] content intent, [h] full-screen intent, [y] timeout in milliseconds.
 */
class wo3(private val context: Context, private val channelId: String) {

    val C = Notification()
    var e: CharSequence? = null
    var f: CharSequence? = null
    var t: String? = null
    var k = Notification.PRIORITY_DEFAULT
    var w = Notification.VISIBILITY_PRIVATE
    var g: PendingIntent? = null
    var h: PendingIntent? = null
    var y = 0L

    /** Sets or clears [flag] on the notification. */
    fun d(flag: Int, on: Boolean) {
        C.flags = if (on) C.flags or flag else C.flags and flag.inv()
    }

    /** Builds the notification: the builder takes C over and adds the rest. */
    @Suppress("DEPRECATION")
    fun a(): Notification {
        C.contentIntent = g
        C.fullScreenIntent = h
        return Notification.Builder.recoverBuilder(context, C)
            .setChannelId(channelId)
            .setContentTitle(e)
            .setContentText(f)
            .setCategory(t)
            .setPriority(k)
            .setVisibility(w)
            .setTimeoutAfter(y)
            .build()
    }

    companion object {
        /** The text to show: at most 5120 characters of [text]. */
        fun b(text: CharSequence?): CharSequence? = text?.take(5 * 1024)
    }
}
