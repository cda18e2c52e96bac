// Stand-in (WorkManager): the controller of a work's NetworkRequest.
package n1

class d_2(@JvmField val a: android.net.ConnectivityManager) : o1.d_2() {
    override fun a(spec: r1.p_2) = spec.j.a() != null

    override fun b(constraints: j1.e_2) =
        kotlinx.coroutines.flow.callbackFlow<Any?> { downloader.MethodCallSuspendLambda(constraints, this@d_2, 8).invoke(this) }
}
