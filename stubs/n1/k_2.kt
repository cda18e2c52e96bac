// Stand-in (WorkManager): a log tag.
package n1

object k_2 { const val a = "WM-NetworkRequestConstraintController" }
