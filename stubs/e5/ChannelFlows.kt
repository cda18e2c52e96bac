// Stand-in (kotlinx.coroutines): channel flows.
package e5

import downloader.*
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.*
import kotlinx.coroutines.flow.*

abstract class c_2(val g: CoroutineContext, val h: Int, val i: BufferOverflow) : Flow<Any?> {
    abstract suspend fun c(scope: ProducerScope<Any?>)

    override suspend fun collect(collector: FlowCollector<Any?>) {
        kotlinx.coroutines.coroutineScope(MethodCallSuspendLambda(collector, this, 3))
    }
}

class d_2(val j: Flow<Any?>, g: CoroutineContext) : c_2(g, -3, BufferOverflow.SUSPEND) {
    override suspend fun c(scope: ProducerScope<Any?>) {
        TaskCoroutine(this, 6).invoke(FlowCollector(TaskCoroutine(FlowCollector(scope::send), 7)::invoke))
    }
}
