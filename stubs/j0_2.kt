// Stand-in (DataStore): a store keeping one String? value in a file.
package downloader

import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.*

class j0_2(val file: File) {
    class Cache(@JvmField val a: MutableStateFlow<d1_2> = MutableStateFlow(e1_2)) {
        fun b() = a.value
    }

    @JvmField val i = n0.j_2(file)
    @JvmField val n = Cache()
    @JvmField val r = a2.d_2(TaskCoroutine(this, 2))
    // Data collectors running: n_2 0 counts in, q_2 out.
    val collectors = AtomicInteger()

    // The value, then each new one, until the store closes (M0).
    val data: Flow<Any?> = flow { MethodCallSuspendLambda(this@j0_2).invoke(this) }

    // Stores and returns transform's result; a failing transform fails only this call (M1).
    suspend fun updateData(transform: suspend (Any?) -> Any?) = coroutineScope(MethodCallSuspendLambda(this, transform))

    // Data flows end; queued and later updates fail.
    fun close() {
        n.a.value = u0_2
        r.close()
    }

    // Reads the file while no data is held (M6, T10); a failed read is tried again next time.
    suspend fun readState(): d1_2 {
        val state = n.b()
        if (state is e1_2 || state is w0_2) {
            val ref = Ref.ObjectRef<Any?>()
            val toState: suspend (Any?) -> Any? = { c_2(it) }
            val read = try {
                MethodCallSuspendLambda(ref, i, 6, false).invoke(null)
                TaskCoroutine(toState, ref, 10).invoke(null) as d1_2
            } catch (e: IOException) {
                w0_2(e)
            }
            // A state set meanwhile (written or closed) wins over this read.
            n.a.compareAndSet(state, read)
        }
        return n.b()
    }

    companion object {
        // One update: T1 transforms the data, T9 writes a changed result, M7 acks the caller.
        suspend fun b(store: j0_2, update: v0_2) = MethodCallSuspendLambda(update.ack) { _: Any? ->
            val state = store.readState()
            if (state is w0_2) throw state.b
            check(state is c_2) { "DataStore is closed" }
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
