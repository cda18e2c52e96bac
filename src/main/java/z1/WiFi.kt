package z1

import android.content.Context
import downloader.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

/** requireWiFi: changes of the setting (T24) and the tasks they re-enqueue (T25). */
object n4_2 {
    /** 0 as set by each task, 1 for all tasks, 2 for no tasks. */
    const val KEY_REQUIRE_WIFI = "requireWiFi"

    val a_3 = CoroutineScope(Dispatchers.Default + SupervisorJob())
    val b = Channel<l2_2>(Channel.UNLIMITED)
    /** Tasks to re-enqueue; null ends a batch and frees [d]. */
    val c = Channel<y0_2?>(Channel.UNLIMITED)
    val d = Mutex()
    lateinit var context: Context
}

/** One change of the requireWiFi setting; running tasks are re-enqueued when asked to. */
class l2_2(val context: Context, val setting: Int, val rescheduleRunningTasks: Boolean) {
    /** Keeps the setting; true when tasks must be re-enqueued. */
    fun a(): Boolean {
        val prefs = a.a_2.F(context)
        val old = prefs.getLong(n4_2.KEY_REQUIRE_WIFI, 0L)
        prefs.edit().putLong(n4_2.KEY_REQUIRE_WIFI, setting.toLong()).apply()
        n4_2.context = context
        return rescheduleRunningTasks && old != setting.toLong()
    }
}

/** Sends each held task whose Wi-Fi requirement changed to be re-enqueued (variant 2), then null. */
class m4(val variant: Int, unused: Any?) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? {
        val context = n4_2.context
        val setting = a.a_2.F(context).getLong(n4_2.KEY_REQUIRE_WIFI, 0L)
        val held = k1.v_2.c(context).unfinished()
        for (task in DownloaderState.tasks(context).values) {
            val spec = held.firstOrNull { task.taskId in it.tags } ?: continue
            val wifi = setting == 1L || (setting == 0L && task.requiresWiFi)
            if (wifi != (spec.j.a() != null)) n4_2.c.send(y0_2(context, task))
        }
        n4_2.c.send(null)
        return Unit
    }
}

/** A task to re-enqueue with its new Wi-Fi requirement. */
class y0_2(val context: Context, val task: DownloadTask) {
    /** Stops its work without a status post, then enqueues it again after [delayMs]. */
    suspend fun a(delayMs: Long) {
        DownloaderState.stoppedTaskIds.add(task.taskId)
        k1.v_2.c(context).cancelAllWorkByTag(task.taskId)
        delay(delayMs)
        DownloaderState.stoppedTaskIds.remove(task.taskId)
        DownloaderState.enqueueWork(context, task)
    }
}
