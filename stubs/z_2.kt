// Stand-in (androidx.window): a collector handing each value to a consumer (variant 1).
package downloader

import kotlinx.coroutines.flow.FlowCollector

class z_2(@JvmField val variant: Int, @JvmField val consumer: v.a_2) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = consumer.accept(value)
}
