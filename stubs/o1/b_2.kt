// Stand-in (WorkManager): a controller over a tracker: storage not low, which all work waits for.
package o1

class b_2(@JvmField val a: p1.g_2) : d_2() {
    override fun a(spec: r1.p_2) = true

    fun c() = android.app.job.JobParameters.STOP_REASON_CONSTRAINT_STORAGE_NOT_LOW

    // The tracker's state: storage is not low
    fun d(state: Any?) = state == false

    override fun b(constraints: j1.e_2) =
        kotlinx.coroutines.flow.callbackFlow<Any?> { downloader.TaskCoroutine(this@b_2, 12).invoke(this) }
}
