// Stand-in (WorkManager): the worker base class; A() runs doWork on a background thread.
package j1

import android.app.Notification
import android.content.Context
import downloader.MethodCallSuspendLambda
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class v_2(val applicationContext: Context, val spec: r1.p_2) {
    @Volatile private var stopped = false
    internal var updater: s1.o_2? = null

    fun k() = stopped

    internal fun stop() { stopped = true }

    abstract suspend fun doWork(): Any?

    open fun foregroundInfo(): Pair<Int, Notification>? = null

    suspend fun setForeground(id: Int, notification: Notification) =
        (updater ?: s1.o_2(applicationContext)).show(id, notification)

    // The future ends with doWork; cancelling it cancels doWork
    fun A(): CompletableFuture<Any?> {
        val completer = l.i_2(this)
        val future = completer.b!!.h
        val job = CoroutineScope(Dispatchers.Default).launch { MethodCallSuspendLambda({ doWork() }, completer).invoke(this) }
        completer.c = { job.cancel() }
        return future
    }
}
