// Stand-in (DataStore, WorkManager): flow operators.
package d5

import kotlinx.coroutines.flow.*

object b0_2 { fun d(flow: Flow<Any?>) = flow.distinctUntilChanged() }

class m_2(val a: Flow<Any?>, val b: suspend (Any?) -> Any?) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = a.onCompletion { b(it) }.collect(collector)
}

class o_2(val variant: Int, val a: Any?, val b: Any?) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = when (variant) {
        0 -> (b as Flow<Any?>).onStart { (a as suspend (Any?) -> Any?)(this) }
        2 -> (a as Flow<Any?>).dropWhile { (b as suspend (Any?) -> Any?)(it) == true }
        else -> (a as Flow<Any?>).takeWhile { (b as suspend (Any?) -> Any?)(it) == true }
    }.collect(collector)
}

class w_2(variant: Int, val callback: n1.f_2, val spec: r1.p_2) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = callback.onState(spec, value)
}
