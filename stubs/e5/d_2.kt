// Stand-in (kotlinx.coroutines channel flows): upstream j collected in context g, through a channel.
package e5

import downloader.TaskCoroutine
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.*

class d_2(@JvmField val j: Flow<Any?>, g: CoroutineContext = EmptyCoroutineContext, h: Int = -3) :
    c_2(g, h, BufferOverflow.SUSPEND) {
    // T6 collects the upstream; T7 emits each item into the producer's channel.
    override suspend fun c(scope: ProducerScope<Any?>) {
        val send = TaskCoroutine(FlowCollector<Any?> { scope.send(it) }, 7)
        TaskCoroutine(this, 6).invoke(FlowCollector<Any?> { send(it) })
    }
}
