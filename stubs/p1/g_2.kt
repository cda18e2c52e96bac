// Stand-in (WorkManager): storage is not low while no sticky low-storage broadcast stands.
package p1

import android.content.*
import android.content.Intent.*

class g_2(val context: Context) : BroadcastReceiver() {
    val c = Any()
    val d = LinkedHashSet<o1.a_2>()
    var e: Any? = null

    fun a() = context.registerReceiver(null, IntentFilter(ACTION_DEVICE_STORAGE_LOW)) == null
    fun c() = context.registerReceiver(this, IntentFilter(ACTION_DEVICE_STORAGE_LOW).apply { addAction(ACTION_DEVICE_STORAGE_OK) })

    override fun onReceive(context: Context, intent: Intent) = synchronized(c) {
        e = intent.action != ACTION_DEVICE_STORAGE_LOW
        // Listeners hear every broadcast here, even one that repeats the last state, while
        // WorkManager's tracker notifies them only when the state changes.
        d.forEach { it(e) }
    }

    companion object { const val a = "WM-ConstraintTracker" }
}
