// Stand-in (WorkManager): runs work once its constraints are met.
package k1

import android.content.Context
import downloader.*
import kotlin.concurrent.withLock
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.future.await

class v_2(val context: Context) {
    val k = t.a_2()
    /**
     * Work is kept only in memory and lost with the process, unlike WorkManager, which persists it
     * in a database.
     */
    val db = k_2(l0.j0_2(::schedule))
    val jobs = HashMap<String, Job>()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val controllers = a3.b_2(arrayListOf(n1.d_2(context), o1.b_2(p1.g_2(context))))

    fun enqueue(spec: r1.p_2) = change { TaskCoroutine(listOf(spec), 0).invoke(db) }
    fun cancelAllWorkByTag(tag: String) = change { db.specs.values.filter { tag in it.tags }.forEach { drop(it.id) } }
    fun unfinished() = db.lock.withLock { db.specs.values.toList() }

    fun change(edit: suspend () -> Unit) = runBlocking {
        db.lock.lock()
        edit()
        TaskCoroutine(db.changes, db.lock::unlock, 8).invoke(null)
    }

    fun drop(id: String) {
        db.specs.remove(id)
        db.changes.changed.add(id)
    }

    fun schedule(ids: Set<String>) {
        for (id in ids) db.specs[id]?.let { jobs.getOrPut(id) { scope.launch { run(it) } } } ?: jobs.remove(id)?.cancel()
    }

    suspend fun run(spec: r1.p_2) {
        try {
            channelFlow<Any?> { MethodCallSuspendLambda(controllers, spec, n1.f_2 { _, s -> trySend(s) }, 9).invoke(null) }
                .first { it is n1.a_2 }
            val worker = Class.forName(spec.c).getConstructor(Context::class.java, r1.p_2::class.java).newInstance(context, spec)
            MethodCallSuspendLambda(i0_2(spec, context, this), worker, s1.o_2(context), 5).invoke(null)
        } catch (e: Exception) {
            if (e !is CancellationException) android.util.Log.w(k0_2.a, "Work failed", e)
        } finally {
            // Work is dropped after any end, failure included; WorkManager can retry it per the
            // result and backoff policy.
            change { drop(spec.id) }
        }
    }

    companion object {
        var instance: v_2? = null

        @Synchronized
        fun c(context: Context) = (context.applicationContext ?: context).let { app ->
            instance?.takeIf { it.context === app } ?: v_2(app).also { instance?.scope?.cancel(); instance = it }
        }
    }
}

class i0_2(val a: r1.p_2, val b: Context, val d: v_2)

// Cancelling the wait cancels the future, which stops the worker
object k0_2 {
    const val a = "WM-WorkerWrapper"
    suspend fun a(future: java.util.concurrent.CompletableFuture<Any?>, worker: j1.v_2) = future.await()
}
