// Stand-in (WorkManager): unregisters a network callback if it was registered.
package l0

import android.net.ConnectivityManager
import kotlin.jvm.internal.Ref

class a_2(
    private val registered: Ref.BooleanRef,
    private val manager: ConnectivityManager,
    private val callback: b3.b_2,
    variant: Int,
) : () -> Unit {
    override fun invoke() { if (registered.element) manager.unregisterNetworkCallback(callback) }
}
