// Stand-in (WorkManager): a work's constraints: the network it needs, or none.
package j1

class e_2(@JvmField val request: android.net.NetworkRequest?) {
    fun a() = request
}
