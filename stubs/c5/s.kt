// Stand-in (kotlinx.coroutines channel flows): a channel flow's producer coroutine, sending into ch.
package c5

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*

// Any?, not Unit: M3 starts it with a block returning Any?.
@OptIn(InternalCoroutinesApi::class)
class s(context: CoroutineContext, private val ch: Channel<Any?>) :
    AbstractCoroutine<Any?>(context, true, true), ProducerScope<Any?>, Channel<Any?> by ch {
    override val channel get() = this

    // A collector that stops early cancels the producer.
    override fun cancel(cause: CancellationException?) = super<AbstractCoroutine>.cancel(cause)

    // The channel closes as the producer ends, with its failure if any.
    override fun onCompleted(value: Any?) {
        ch.close()
    }

    override fun onCancelled(cause: Throwable, handled: Boolean) {
        ch.close(cause)
    }
}
