// Stand-in (WorkManager): the network callback of one request (SDK < 30).
package b3

import android.net.*

// Registered for its request, so any network it hears of satisfies it
class b_2(val callback: b5.c_2) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = callback.h(n1.a_2.a)

    override fun onLost(network: Network) = callback.h(n1.b_2(7))
}
