/*
 * Gives the system NotificationManager for a Context.
 */
package unnamed

import android.app.NotificationManager
import android.content.Context

object NotificationManagers {

    fun of(context: Context): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
