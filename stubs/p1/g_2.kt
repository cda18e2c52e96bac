// Stand-in (WorkManager): the tracker of whether device storage is not low.
package p1

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class g_2(private val context: Context) : BroadcastReceiver() {
    @JvmField val c = Any()
    @JvmField val d: MutableSet<o1.a_2> = LinkedHashSet()
    @JvmField var e: Any? = null

    // Storage is low while the sticky low-storage broadcast stands
    fun a(): Any? = context.registerReceiver(null, IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)) == null

    fun c() {
        val filter = IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW).apply { addAction(Intent.ACTION_DEVICE_STORAGE_OK) }
        context.registerReceiver(this, filter)
    }

    fun stop() = context.unregisterReceiver(this)

    override fun onReceive(context: Context, intent: Intent) = synchronized(c) {
        e = intent.action == Intent.ACTION_DEVICE_STORAGE_OK
        d.forEach { it.onChanged(e) }
    }

    companion object {
        const val a = "WM-ConstraintTracker"
    }
}
