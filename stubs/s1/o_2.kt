// Stand-in (WorkManager): the foreground updater; it posts the worker's notification.
package s1

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class o_2(private val context: Context) {
    fun show(id: Int, notification: Notification) =
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
}
