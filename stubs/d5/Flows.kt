// Stand-in (DataStore, WorkManager): flow operators.
package d5

import kotlinx.coroutines.flow.*

object b0_2 { fun d(flow: Flow<Any?>) = flow.distinctUntilChanged() }

class m_2(a: Flow<Any?>, b: suspend (Any?) -> Any?) : Flow<Any?> by (a.onCompletion { b(it) })

class o_2(variant: Int, a: Any?, b: Any?) : Flow<Any?> by when (variant) {
    0 -> (b as Flow<Any?>).onStart { (a as suspend (Any?) -> Any?)(this) }
    2 -> (a as Flow<Any?>).dropWhile { (b as suspend (Any?) -> Any?)(it) == true }
    else -> (a as Flow<Any?>).takeWhile { (b as suspend (Any?) -> Any?)(it) == true }
}

class w_2(variant: Int, callback: n1.f_2, spec: r1.p_2) : FlowCollector<Any?> by FlowCollector({ callback.onState(spec, it) })
