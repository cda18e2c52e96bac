// Stand-in (DataStore): true for the state a data flow has emitted already (variant 0 only).
package downloader

class p_2(val emitted: Any?, unused: Any?, variant: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? = p1 === emitted
}
