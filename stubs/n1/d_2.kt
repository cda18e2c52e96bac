// Stand-in (WorkManager): the controller of a work's NetworkRequest.
package n1

import android.net.ConnectivityManager
import downloader.MethodCallSuspendLambda
import kotlinx.coroutines.flow.callbackFlow

class d_2(@JvmField val a: ConnectivityManager) : o1.d_2() {
    override fun a(spec: r1.p_2) = spec.j.a() != null

    override fun b(constraints: j1.e_2) = callbackFlow<Any?> { MethodCallSuspendLambda(constraints, this@d_2, 8).invoke(this) }
}
