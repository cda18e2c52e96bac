// Stand-in (WorkManager): a callback's removal; the change tracker.
package l0

import android.net.ConnectivityManager
import kotlin.jvm.internal.Ref

class a_2(registered: Ref.BooleanRef, cm: ConnectivityManager, callback: b3.b_2, variant: Int) :
    () -> Unit by { if (registered.element) cm.unregisterNetworkCallback(callback) }

class j0_2(val observer: (Set<String>) -> Unit) {
    val changed = HashSet<String>()

    companion object { fun b(t: j0_2) = t.changed.toSet().also { t.changed.clear(); t.observer(it) } }
}
