// Stand-in (WorkManager): the network controller's log tag.
package n1

object k_2 {
    const val a = "WM-NetworkRequestConstraintController"
}
