// Stand-in (WorkManager): hands each state of a spec to its callback.
package d5

class w_2(variant: Int, val callback: n1.f_2, val spec: r1.p_2) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = callback.onState(spec, value)
}
