// Stand-in (WorkManager): the state "constraints not met".
package n1

data class b_2(val reason: Int)
