// Stand-in (DataStore): true for the state a data flow has already emitted (variant 0 only).
package downloader

class p_2(@JvmField val emitted: Any?, unused: Any?, @JvmField val variant: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? = p1 === emitted
}
