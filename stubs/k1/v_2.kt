// Stand-in (WorkManager): stores work, holds it until its constraints are met, then runs it.
package k1

import android.content.Context
import android.net.ConnectivityManager
import downloader.MethodCallSuspendLambda
import downloader.TaskCoroutine
import kotlin.concurrent.withLock
import kotlinx.coroutines.*

class v_2 private constructor(private val context: Context) {
    @JvmField val k = t.a_2()
    private val db = downloader.k_2(l0.j0_2(::schedule))
    private val jobs = HashMap<String, Job>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val updater = s1.o_2(context)
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val controllers = a3.b_2(arrayListOf(n1.d_2(cm), o1.b_2(p1.g_2(context))))

    fun enqueue(spec: r1.p_2) = change { TaskCoroutine(listOf(spec), 0).invoke(db) }

    fun cancelAllWorkByTag(tag: String) = change { db.specs.values.filter { tag in it.tags }.forEach { drop(it.id) } }

    fun unfinished() = db.lock.withLock { db.specs.values.toList() }

    // Each change ends with T8: the changed ids are scheduled, then the lock is released
    private fun change(edit: suspend () -> Unit) {
        runBlocking { db.lock.lock(); edit(); TaskCoroutine(db.changes, db.lock::unlock, 8).invoke(null) }
    }

    private fun drop(id: String) { db.specs.remove(id); db.changes.changed.add(id) }

    // A stored id starts once; a dropped one is cancelled
    private fun schedule(ids: Set<String>) {
        for (id in ids) {
            val spec = db.specs[id]
            if (spec == null) jobs.remove(id)?.cancel() else if (id !in jobs) jobs[id] = scope.launch { run(spec) }
        }
    }

    private suspend fun run(spec: r1.p_2) {
        try {
            // Work waits until all its constraints are met
            coroutineScope {
                val met = CompletableDeferred<Unit>()
                val watch = launch {
                    MethodCallSuspendLambda(controllers, spec, n1.f_2 { _, s -> if (s is n1.a_2) met.complete(Unit) }, 9).invoke(null)
                }
                met.await()
                watch.cancel()
            }
            val worker = Class.forName(spec.c).getConstructor(Context::class.java, r1.p_2::class.java)
                .newInstance(context, spec) as j1.v_2
            MethodCallSuspendLambda(i0_2(spec, context, this), worker, updater, 5).invoke(null)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            android.util.Log.w(k0_2.a, "Work ${spec.id} failed", e)
        } finally {
            change { drop(spec.id) }
        }
    }

    companion object {
        private var instance: v_2? = null

        // One per application; a new one (as in tests) replaces it
        @JvmStatic @Synchronized
        fun c(context: Context): v_2 {
            val app = context.applicationContext ?: context
            instance?.let { if (it.context === app) return it else it.scope.cancel() }
            return v_2(app).also { instance = it }
        }
    }
}
