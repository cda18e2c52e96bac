// Stand-in (WorkManager): hands each constraint state of a spec to its callback.
package d5

import kotlinx.coroutines.flow.FlowCollector

class w_2(variant: Int, private val callback: n1.f_2, private val spec: r1.p_2) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = callback.onState(spec, value)
}
