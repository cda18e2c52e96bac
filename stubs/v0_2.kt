// Stand-in (DataStore): one queued update, with the caller's state and context at sending.
package downloader

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred

class v0_2(
    @JvmField val transform: suspend (Any?) -> Any?,
    @JvmField val ack: CompletableDeferred<Any?>,
    @JvmField val lastState: d1_2,
    @JvmField val callerContext: CoroutineContext,
)
