package downloader

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** enqueueAll: enqueues each argument list as enqueue does; replies with each result. */
class EnqueueAllLambda(unused: Any?, val call: MethodCall, val state: DownloaderState) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? =
        (call.arguments as List<*>).map { e5.g_2(null, MethodCall("enqueue", it), state).invoke(p1) }
}

/** reset: cancels every task of the group, waiting or running; replies how many. */
class ResetLambda(unused: Any?, val call: MethodCall, val state: DownloaderState) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? {
        val group = call.arguments as String
        val ids = (DownloaderState.tasks(state.applicationContext).values.map { it } +
            (DownloaderState.holdingQueue?.enqueuedTasks?.map { it.task } ?: emptyList()))
            .filter { it.group == group }.map { it.taskId }.distinct()
        DownloaderState.cancelTasksWithIds(state.applicationContext, ids)
        return ids.size
    }
}

/** Blocks that read the plugin's state: 0 getRequireWiFiSetting, 1 popProgressUpdates, 2 popResumeData, 3 popStatusUpdates. */
class PluginStateLambda(val state: DownloaderState, unused: Any?, val variant: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? {
        val prefs = DownloaderState.prefs(state.applicationContext)
        return when (variant) {
            0 -> prefs.getLong(z1.n4_2.KEY_REQUIRE_WIFI, 0L).toInt()
            1 -> HttpResponseResult.pop(prefs, DownloaderState.KEY_PROGRESS_UPDATES)
            2 -> HttpResponseResult.pop(prefs, DownloaderState.KEY_RESUME_DATA)
            else -> HttpResponseResult.pop(prefs, DownloaderState.KEY_STATUS_UPDATES)
        }
    }
}

/** Blocks on tasks: 0 cancelTasksWithIds, 1 moveToSharedStorage, 2 requireWiFi. */
class PluginTaskLambda(val call: MethodCall, val state: DownloaderState, unused: Any?, val variant: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? = when (variant) {
        0 -> DownloaderState.cancelTasksWithIds(state.applicationContext, (call.arguments as List<*>).map { it as String })
        1 -> {
            val args = call.arguments as List<*>
            val task = z1.m0_2.a.task(args[0])
            // T22 moves a copy: url the file's path, baseDirectory and directory the shared destination
            val copy = task.copy(url = task.file(state.applicationContext).path, baseDirectory = args[1] as Int, directory = args[2] as String? ?: "")
            TaskCoroutine(state.applicationContext, copy, 22).invoke(null)
        }
        else -> {
            val args = call.arguments as List<*>
            z1.n4_2.b.send(z1.l2_2(state.applicationContext, (args[0] as Number).toInt(), args[1] as Boolean))
            null
        }
    }
}

/** 10 updateNotification: a task's new notification config, shown at once. */
class PluginMethodLambda(val call: MethodCall, val state: DownloaderState, unused: Any?, val variant: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? {
        val args = call.arguments as List<*>
        val task = Json.decodeFromString(DownloadTask.serializer(), args[0] as String)
        DownloaderState.notificationConfigs[task.taskId] = args[1] as String
        Notifications.statuses[task.taskId]?.let { Notifications.show(state.applicationContext, task, it) }
        return null
    }
}

/** A post's failure callback for a chunk: the chunk could not be enqueued, so the task fails. */
class ChunkFailureLambda(val result: HttpResponseResult, val chunk: TaskChunk, unused: Any?) : suspend () -> Unit {
    override suspend fun invoke() {
        result.chunkStatusUpdate(chunk.task.taskId, TaskStatus.failed, TaskException(TaskExceptionType.general, -1, "Could not enqueue chunk"), null)
    }
}

/** The tasks that a notification stands for, as JSON. */
class TaskBatch(val json: String) {
    fun tasks(): List<DownloadTask> = Json.decodeFromString(ListSerializer(DownloadTask.serializer()), json)
}

/** A method channel result that completes a deferred: true only for a true reply (variant 0). */
class DeferredMethodResult(val deferred: CompletableDeferred<Boolean>, val variant: Int) : MethodChannel.Result {
    override fun success(result: Any?) {
        deferred.complete(result == true)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        deferred.complete(false)
    }

    override fun notImplemented() {
        deferred.complete(false)
    }
}
