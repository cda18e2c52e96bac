// Stand-in (kotlinx.coroutines channel flows): a flow whose producer c() sends into a channel (M3, T5).
package e5

import downloader.MethodCallSuspendLambda
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.*

// Capacity -3: no buffer asked for.
abstract class c_2(@JvmField val g: CoroutineContext, @JvmField val h: Int, @JvmField val i: BufferOverflow) : Flow<Any?> {
    abstract suspend fun c(scope: ProducerScope<Any?>)

    override suspend fun collect(collector: FlowCollector<Any?>) {
        coroutineScope(MethodCallSuspendLambda(collector, this, 3))
    }
}
