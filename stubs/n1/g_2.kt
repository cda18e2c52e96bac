// Stand-in (WorkManager): unregisters: 0 a callback from the shared network callback, 1 a tracker's listener.
package n1

import android.net.ConnectivityManager

class g_2(@JvmField val variant: Int, @JvmField val first: Any?, @JvmField val second: Any?) : () -> Unit {
    override fun invoke() {
        when (variant) {
            // The shared callback goes with the last request, and its capabilities are forgotten
            0 -> synchronized(h_2.b) {
                if (h_2.c.remove(first as b5.c_2) != null && h_2.c.isEmpty()) {
                    (second as ConnectivityManager).unregisterNetworkCallback(h_2.a)
                    h_2.e = false
                }
            }
            // Tracking stops with the last listener
            else -> {
                val tracker = (first as o1.b_2).a
                synchronized(tracker.c) { if (tracker.d.remove(second) && tracker.d.isEmpty()) tracker.stop() }
            }
        }
    }
}
