// Stand-in (DataStore; WorkManager's k_2, t_2; androidx.window's z_2).
package downloader

import java.io.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

class j0_2(val file: File) {
    class Cache(val a: MutableStateFlow<d1_2> = MutableStateFlow(e1_2)) { fun b() = a.value }

    val i = n0.j_2(file)
    val n = Cache()
    val r = a2.d_2(TaskCoroutine(this, 2))
    val data = flow<Any?> { MethodCallSuspendLambda(this@j0_2).invoke(this) }

    suspend fun updateData(transform: suspend (Any?) -> Any?) = coroutineScope(MethodCallSuspendLambda(this, transform))

    fun close() {
        n.a.value = u0_2
        r.close()
    }

    // Read until a read succeeds; a state set meanwhile wins
    suspend fun readState(): d1_2 {
        val state = n.b()
        if (state !is e1_2 && state !is w0_2) return state
        val ref = kotlin.jvm.internal.Ref.ObjectRef<Any?>()
        val toState: suspend (Any?) -> Any? = ::c_2
        n.a.compareAndSet(state, try {
            MethodCallSuspendLambda(ref, i, 6, false).invoke(null)
            TaskCoroutine(toState, ref, 10).invoke(null) as d1_2
        } catch (e: IOException) {
            w0_2(e)
        })
        return n.b()
    }

    companion object {
        suspend fun b(store: j0_2, update: v0_2) = MethodCallSuspendLambda(update.ack) { _: Any? ->
            val state = store.readState()
            if (state is w0_2) throw state.b
            if (state !is c_2) throw store.r.closed()
            val data = TaskCoroutine(update.transform, state).invoke(null)
            if (data != state.b) {
                val write: suspend (n0.r_2) -> Any? = { it.writeData(data) }
                TaskCoroutine(write, n0.r_2(store.file), 9).invoke(null)
                store.n.a.compareAndSet(state, c_2(data))
            }
            data
        }.invoke(null)
    }
}

// c_2 data, e1_2 not read yet, w0_2 read failed, u0_2 closed
abstract class d1_2
class c_2(val b: Any?) : d1_2()
object e1_2 : d1_2()
class w0_2(val b: Throwable) : d1_2()
object u0_2 : d1_2()

class v0_2(val transform: suspend (Any?) -> Any?, val ack: CompletableDeferred<Any?>, lastState: d1_2, callerContext: Any)

// 2 reads the state; 0 and q_2 (a collector starts, ends) do nothing
class n_2(store: j0_2, unused: Any?, variant: Int) : suspend (Any?) -> Any? by { if (variant == 2) store.readState() else Unit }
class q_2(store: j0_2, unused: Any?) : suspend (Any?) -> Any? by {}
class p_2(emitted: Any?, unused: Any?, variant: Int) : suspend (Any?) -> Any? by { it === emitted }

// 0 each state's data; 2 the first not-met state, else met
class t_2(variant: Int, source: Any?) : Flow<Any?> by if (variant == 0) {
    (source as Flow<Any?>).map { (it as c_2).b }
} else {
    combine((source as Array<*>).map { it as Flow<Any?> }) { states -> states.firstOrNull { it !is n1.a_2 } ?: n1.a_2.a }
}

class k_2(val changes: l0.j0_2) {
    val specs = LinkedHashMap<String, r1.p_2>()
    val lock = java.util.concurrent.locks.ReentrantLock()
}

class z_2(variant: Int, consumer: v.a_2) : FlowCollector<Any?> by FlowCollector(consumer::accept)
