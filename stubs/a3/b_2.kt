// Stand-in (DataStore, WorkManager): a plain holder; DataStore keeps its actor's AtomicInteger
// counter in h, WorkManager's constraint tracker its list of controllers.
package a3

class b_2(@JvmField var h: Any?)
