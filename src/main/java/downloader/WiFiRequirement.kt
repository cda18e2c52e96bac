package downloader

import android.content.Context
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

/** requireWiFi: changes of the setting and the tasks they re-enqueue. */
object WiFiRequirement {
    /** 0 as set by each task, 1 for all tasks, 2 for no tasks. */
    const val KEY_REQUIRE_WIFI = "requireWiFi"

    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    val changes = Channel<WiFiChange>(Channel.UNLIMITED)
    /** Tasks to re-enqueue; null ends a batch and frees [mutex]. */
    val reEnqueues = Channel<ReEnqueue?>(Channel.UNLIMITED)
    val mutex = Mutex()
    lateinit var context: Context
}

/** One change of the requireWiFi setting; running tasks are re-enqueued when asked to. */
class WiFiChange(val context: Context, val setting: Int, val rescheduleRunningTasks: Boolean) {
    /** Keeps the setting; true when tasks must be re-enqueued. */
    fun save(): Boolean {
        val prefs = Prefs.of(context)
        val old = prefs.getLong(WiFiRequirement.KEY_REQUIRE_WIFI, 0L)
        prefs.edit().putLong(WiFiRequirement.KEY_REQUIRE_WIFI, setting.toLong()).apply()
        WiFiRequirement.context = context
        return rescheduleRunningTasks && old != setting.toLong()
    }
}

/** Sends each held task whose Wi-Fi requirement changed to be re-enqueued, then null. */
class WiFiReEnqueueLambda : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? {
        val context = WiFiRequirement.context
        val setting = Prefs.of(context).getLong(WiFiRequirement.KEY_REQUIRE_WIFI, 0L)
        val held = k1.v_2.c(context).unfinished()
        for (task in DownloaderState.tasks(context).values) {
            val spec = held.firstOrNull { task.taskId in it.tags } ?: continue
            val wifi = setting == 1L || (setting == 0L && task.requiresWiFi)
            if (wifi != (spec.j.a() != null)) WiFiRequirement.reEnqueues.send(ReEnqueue(context, task))
        }
        WiFiRequirement.reEnqueues.send(null)
        return Unit
    }
}

/** A task to re-enqueue with its new Wi-Fi requirement. */
class ReEnqueue(val context: Context, val task: DownloadTask) {
    /** Stops its work without a status post, then enqueues it again after [delayMs]. */
    suspend fun start(delayMs: Long) {
        DownloaderState.stoppedTaskIds.add(task.taskId)
        k1.v_2.c(context).cancelAllWorkByTag(task.taskId)
        delay(delayMs)
        DownloaderState.stoppedTaskIds.remove(task.taskId)
        DownloaderState.enqueueWork(context, task)
    }
}
