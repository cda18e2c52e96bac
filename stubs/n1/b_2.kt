// Stand-in (WorkManager): the state "constraints not met", with a stop reason.
package n1

data class b_2(@JvmField val reason: Int)
