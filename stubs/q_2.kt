// Stand-in (DataStore): counts a data collector out as its flow ends.
package downloader

class q_2(val store: j0_2, unused: Any?) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? = store.collectors.decrementAndGet()
}
