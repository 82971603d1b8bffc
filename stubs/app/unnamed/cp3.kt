/*
 * Stand-in for the app's minified notification helper: made from a Context, it keeps the system
 * NotificationManager in its field b.
 */
package unnamed

import android.app.NotificationManager
import android.content.Context

class cp3(context: Context) {

    val b: NotificationManager = NotificationManagers.of(context)
}
