// Stand-in (WorkManager): the tracker of whether device storage is not low.
package p1

import android.content.*
import android.content.Intent.ACTION_DEVICE_STORAGE_LOW

class g_2(val context: Context) : BroadcastReceiver() {
    @JvmField val c = Any()
    @JvmField val d = LinkedHashSet<o1.a_2>()
    @JvmField var e: Any? = null

    // Storage is low while the sticky low-storage broadcast stands
    fun a(): Any? = context.registerReceiver(null, IntentFilter(ACTION_DEVICE_STORAGE_LOW)) == null

    fun c() = context.registerReceiver(this, IntentFilter(ACTION_DEVICE_STORAGE_LOW).apply { addAction(Intent.ACTION_DEVICE_STORAGE_OK) })

    fun stop() = context.unregisterReceiver(this)

    override fun onReceive(context: Context, intent: Intent) = synchronized(c) {
        e = intent.action != ACTION_DEVICE_STORAGE_LOW
        d.forEach { it.onChanged(e) }
    }

    companion object { const val a = "WM-ConstraintTracker" }
}
