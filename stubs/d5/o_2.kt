// Stand-in (DataStore): flow operators; 0 onStart(a) on b, 2 dropWhile(b) on a, 3 takeWhile(b) on a.
package d5

import kotlinx.coroutines.flow.*

class o_2(val variant: Int, val a: Any?, val b: Any?) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = when (variant) {
        0 -> (b as Flow<Any?>).onStart { (a as suspend (Any?) -> Any?)(this) }
        2 -> (a as Flow<Any?>).dropWhile { (b as suspend (Any?) -> Any?)(it) == true }
        else -> (a as Flow<Any?>).takeWhile { (b as suspend (Any?) -> Any?)(it) == true }
    }.collect(collector)
}
