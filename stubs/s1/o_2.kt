// Stand-in (WorkManager): the foreground updater.
package s1

class o_2(val context: android.content.Context) {
    fun show(id: Int, notification: android.app.Notification) =
        context.getSystemService(android.app.NotificationManager::class.java)!!.notify(id, notification)
}
