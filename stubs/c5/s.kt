// Stand-in (kotlinx.coroutines): a channel flow's producer.
package c5

import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*

@OptIn(InternalCoroutinesApi::class)
class s(context: kotlin.coroutines.CoroutineContext, val ch: Channel<Any?>) :
    AbstractCoroutine<Any?>(context, true, true), ProducerScope<Any?>, Channel<Any?> by ch {
    override val channel get() = this
    override fun cancel(cause: CancellationException?) = super<AbstractCoroutine>.cancel(cause)
    override fun onCompleted(value: Any?) { ch.close() }
    // kotlinx.coroutines also reports an unhandled cause when closing fails; this stub only
    // closes.
    override fun onCancelled(cause: Throwable, handled: Boolean) { ch.close(cause) }
}
