/*
 * Guards the channel code: notification channels exist from API 26 on.
 */
package unnamed

import android.os.Build

object ChannelHelper {

    /** Fails on a release without notification channels. */
    fun ensure() {
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { "Notification channels need API 26" }
    }
}
