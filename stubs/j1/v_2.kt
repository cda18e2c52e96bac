// Stand-in (WorkManager): the worker base class; A() runs doWork on a background thread.
package j1

import android.app.Notification
import android.content.Context
import downloader.MethodCallSuspendLambda
import kotlinx.coroutines.*

abstract class v_2(val applicationContext: Context, val spec: r1.p_2) {
    @Volatile internal var stopped = false

    fun k() = stopped

    abstract suspend fun doWork(): Any?

    open fun foregroundInfo(): Pair<Int, Notification>? = null

    suspend fun setForeground(id: Int, notification: Notification) =
        s1.o_2(applicationContext).show(id, notification)

    // The future ends with doWork; cancelling it cancels doWork
    fun A(): java.util.concurrent.CompletableFuture<Any?> {
        val completer = l.i_2(this)
        val future = completer.b!!.h
        val job = CoroutineScope(Dispatchers.Default).launch { MethodCallSuspendLambda({ doWork() }, completer).invoke(this) }
        completer.c = { job.cancel() }
        return future
    }
}
