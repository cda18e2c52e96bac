// Stand-in (WorkManager): a work's constraints.
package j1

class e_2(@JvmField val request: android.net.NetworkRequest?) { fun a() = request }
