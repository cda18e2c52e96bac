// Stand-in (WorkManager): the foreground updater; it posts the notification.
package s1

import android.app.NotificationManager

class o_2(val context: android.content.Context) {
    fun show(id: Int, notification: android.app.Notification) =
        context.getSystemService(NotificationManager::class.java)!!.notify(id, notification)
}
