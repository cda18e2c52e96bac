// Stand-in (DataStore): the write actor; M1 queues updates in j_3, T3 hands each to i.
package a2

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel

class d_2(@JvmField val i: Any?) {
    @JvmField val h = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Updates still queued at close fail.
    @JvmField val j_3 = Channel<Any?>(Channel.UNLIMITED) { (it as downloader.v0_2).ack.completeExceptionally(closed()) }
    @JvmField val k = a3.b_2(AtomicInteger())

    private fun closed() = IllegalStateException("DataStore is closed")

    fun close() {
        h.cancel()
        j_3.close(closed())
        j_3.cancel()
    }
}
