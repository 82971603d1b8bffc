/*
 * Sets up what the offer ring's channel needs beside its sound and vibration pattern.
 */
package unnamed

import android.app.NotificationChannel

object ChannelExtensions {

    /** Turns vibration on for [channel]. */
    fun setUp(channel: NotificationChannel) {
        channel.enableVibration(true)
    }
}
