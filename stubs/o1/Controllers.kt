// Stand-in (WorkManager): constraint controllers; all work needs storage not low.
package o1

import kotlinx.coroutines.flow.*

interface d_2 {
    fun a(spec: r1.p_2): Boolean
    fun b(constraints: j1.e_2): Flow<Any?>
}

class b_2(val a: p1.g_2) : d_2 {
    /**
     * Applies to every spec; WorkManager checks whether the work requires storage not low.
     */
    override fun a(spec: r1.p_2) = true
    override fun b(constraints: j1.e_2) = callbackFlow<Any?> { downloader.TaskCoroutine(this@b_2, 12).invoke(this) }
    fun c() = android.app.job.JobParameters.STOP_REASON_CONSTRAINT_STORAGE_NOT_LOW
    fun d(state: Any?) = state == false
}

class a_2(controller: b_2, scope: kotlinx.coroutines.channels.ProducerScope<Any?>) :
    (Any?) -> Any by { state -> scope.trySend(if (controller.d(state)) n1.b_2(controller.c()) else n1.a_2.a) }
