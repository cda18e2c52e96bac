// Stand-in (WorkManager): unregisters a network callback if it was registered.
package l0

class a_2(val registered: kotlin.jvm.internal.Ref.BooleanRef, val cm: android.net.ConnectivityManager, val callback: b3.b_2, variant: Int) :
    () -> Unit {
    override fun invoke() { if (registered.element) cm.unregisterNetworkCallback(callback) }
}
