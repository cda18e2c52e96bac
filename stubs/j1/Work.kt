// Stand-in (WorkManager): constraints, worker, logger.
package j1

import android.app.Notification
import kotlinx.coroutines.*

class e_2(val request: android.net.NetworkRequest?) { fun a() = request }

abstract class v_2(val applicationContext: android.content.Context, val spec: r1.p_2) {
    @Volatile var stopped = false
    fun k() = stopped
    abstract suspend fun doWork(): Any?
    open fun foregroundInfo(): Pair<Int, Notification>? = null
    /**
     * Only posts the notification; WorkManager also runs the work as a foreground service.
     */
    suspend fun setForeground(id: Int, notification: Notification) = s1.o_2(applicationContext).show(id, notification)

    fun A(): java.util.concurrent.CompletableFuture<Any?> {
        val completer = l.i_2(this)
        val future = completer.b!!.h
        val job = CoroutineScope(Dispatchers.Default).launch { downloader.MethodCallSuspendLambda({ doWork() }, completer).invoke(this) }
        completer.c = { stopped = true; job.cancel() }
        return future
    }
}

class w_2(val a: Int) {
    fun a(tag: String, message: String) { if (a <= 3) android.util.Log.d(tag, message) }
    companion object { fun d() = w_2(4) }
}
