// Stand-in (DataStore): one queued update, with the caller's state and context at sending.
package downloader

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred

class v0_2(
    val transform: suspend (Any?) -> Any?,
    val ack: CompletableDeferred<Any?>,
    lastState: d1_2,
    callerContext: CoroutineContext,
)
