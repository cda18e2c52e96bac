// Stand-in (DataStore, WorkManager): a holder.
package a3

class b_2(val h: Any?)
