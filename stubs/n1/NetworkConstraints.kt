// Stand-in (WorkManager): the network constraint; a_2 met, b_2 not met.
package n1

import android.net.*

object a_2 { val a = this }

data class b_2(val reason: Int)

class d_2(context: android.content.Context) : o1.d_2 {
    val a = context.getSystemService(ConnectivityManager::class.java)!!

    override fun a(spec: r1.p_2) = spec.j.a() != null
    override fun b(constraints: j1.e_2) =
        kotlinx.coroutines.flow.callbackFlow<Any?> { downloader.MethodCallSuspendLambda(constraints, this@d_2, 8).invoke(this) }
}

fun interface f_2 { fun onState(spec: r1.p_2, state: Any?) }

class g_2(variant: Int, first: Any?, second: Any?) : () -> Unit by {
    if (variant == 0) synchronized(h_2.b) {
        if (h_2.c.remove(first) != null && h_2.c.isEmpty()) {
            (second as ConnectivityManager).unregisterNetworkCallback(h_2.a)
            h_2.e = false
        }
    } else (first as o1.b_2).a.run {
        synchronized(c) { if (d.remove(second) && d.isEmpty()) context.unregisterReceiver(this) }
    }
}

// The shared callback; b guards c (callback to request), d the last capabilities, e whether known
object h_2 : ConnectivityManager.NetworkCallback() {
    val a = this
    val b = Any()
    val c = HashMap<b5.c_2, NetworkRequest>()
    var d: NetworkCapabilities? = null
    var e = false

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = update(capabilities)
    override fun onLost(network: Network) = update(null)

    fun update(capabilities: NetworkCapabilities?) = synchronized(b) {
        d = capabilities
        e = true
        c.forEach { (callback, request) -> callback.h(if (request.canBeSatisfiedBy(capabilities)) a_2.a else b_2(android.app.job.JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY)) }
    }
}

object k_2 { const val a = "WM-NetworkRequestConstraintController" }
