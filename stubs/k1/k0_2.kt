// Stand-in (WorkManager): awaits a worker's future.
package k1

import java.util.concurrent.CompletableFuture
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object k0_2 {
    const val a = "WM-WorkerWrapper"

    // Cancelling the wait stops the worker, then cancels its future
    suspend fun a(future: CompletableFuture<Any?>, worker: j1.v_2): Any? = suspendCancellableCoroutine {
        it.invokeOnCancellation { worker.stopped = true; future.cancel(true) }
        future.whenComplete { value, e -> if (e == null) it.resume(value) else it.resumeWithException(e) }
    }
}
