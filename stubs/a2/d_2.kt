// Stand-in (DataStore): the write actor.
package a2

import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel

class d_2(val i: Any?) {
    val h = CoroutineScope(Dispatchers.IO)
    val j_3 = Channel<Any?>(Channel.UNLIMITED) { (it as downloader.v0_2).ack.completeExceptionally(closed()) }
    val k = a3.b_2(java.util.concurrent.atomic.AtomicInteger())

    fun closed() = IllegalStateException("DataStore is closed")

    fun close() {
        h.cancel()
        j_3.close(closed())
        j_3.cancel()
    }
}
