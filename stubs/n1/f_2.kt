// Stand-in (WorkManager): receives the constraint state of a spec.
package n1

fun interface f_2 { fun onState(spec: r1.p_2, state: Any?) }
