// Stand-in (WorkManager): the default-network callback that all network requests share.
package n1

import android.net.*

// b guards c (callback to its request), d the last capabilities and e whether d is known
object h_2 {
    val b = Any()
    val c = HashMap<b5.c_2, NetworkRequest>()
    var d: NetworkCapabilities? = null
    var e = false

    val a = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = update(capabilities)

        override fun onLost(network: Network) = update(null)
    }

    // Each callback hears whether its request is satisfied now
    private fun update(capabilities: NetworkCapabilities?) = synchronized(b) {
        d = capabilities
        e = true
        c.forEach { (callback, request) -> callback.h(if (request.canBeSatisfiedBy(capabilities)) a_2.a else b_2(7)) }
    }
}
