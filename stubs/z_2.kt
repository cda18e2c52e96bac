// Stand-in (androidx.window): a collector handing each value to a consumer (variant 1 only).
package downloader

import kotlinx.coroutines.flow.FlowCollector

class z_2(variant: Int, val consumer: v.a_2) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = consumer.accept(value)
}
