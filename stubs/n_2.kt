// Stand-in (DataStore): data flow blocks; 2 reads the state (M0), 0 counts a collector in.
package downloader

class n_2(val store: j0_2, unused: Any?, val variant: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? =
        if (variant == 0) store.collectors.incrementAndGet() else store.readState()
}
