// Stand-in (WorkManager): unregisters: 0 a callback from the shared network callback, 1 a tracker's listener.
package n1

class g_2(val variant: Int, val first: Any?, val second: Any?) : () -> Unit {
    override fun invoke() {
        when (variant) {
            // The shared callback goes with the last request, and its capabilities are forgotten
            0 -> synchronized(h_2.b) {
                if (h_2.c.remove(first) != null && h_2.c.isEmpty()) {
                    (second as android.net.ConnectivityManager).unregisterNetworkCallback(h_2.a)
                    h_2.e = false
                }
            }
            // Tracking stops with the last listener
            else -> (first as o1.b_2).a.run { synchronized(c) { if (d.remove(second) && d.isEmpty()) stop() } }
        }
    }
}
