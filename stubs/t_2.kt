// Stand-in (DataStore, WorkManager): flow blocks selected by variant.
package downloader

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class t_2(@JvmField val variant: Int, @JvmField val source: Any?) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (variant) {
            // DataStore: a state's data; a failed read is rethrown.
            0 -> (source as Flow<Any?>).collect {
                if (it is w0_2) throw it.b
                collector.emit((it as c_2).b)
            }
            // Variant 2 (WorkManager): the first not-met state of the flows, else met; no flows is met
            else -> {
                val flows = (source as Array<*>).map { it as Flow<Any?> }
                if (flows.isEmpty()) {
                    collector.emit(n1.a_2.a)
                } else {
                    kotlinx.coroutines.flow.combine(flows) { states -> states.firstOrNull { it !is n1.a_2 } ?: n1.a_2.a }
                        .collect(collector)
                }
            }
        }
    }
}
