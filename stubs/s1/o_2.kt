// Stand-in (WorkManager): the foreground updater.
package s1

import android.app.*

class o_2(val context: android.content.Context) {
    fun show(id: Int, notification: Notification) = context.getSystemService(NotificationManager::class.java)!!.notify(id, notification)
}
