// Stand-in (WorkManager): a request's network callback (SDK < 30).
package b3

import android.net.*

class b_2(val callback: b5.c_2) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = callback.h(n1.a_2.a)
    override fun onLost(network: Network) = callback.h(n1.b_2(7))
}
