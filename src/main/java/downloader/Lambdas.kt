package downloader

import io.flutter.plugin.common.*
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** enqueueAll: each argument list enqueued as enqueue does; replies with each result. */
class EnqueueAllLambda(val call: MethodCall, val state: DownloaderState) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?) = (call.arguments as List<*>).map { EnqueueLambda(MethodCall("enqueue", it), state).invoke(p1) }
}

/** reset: cancels every task of the group, waiting or running; replies how many. */
class ResetLambda(val call: MethodCall, val state: DownloaderState) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? {
        val ids = DownloaderState.tasksAndWaiting(state.applicationContext).filter { it.group == call.arguments }.map { it.taskId }
        DownloaderState.cancelTasksWithIds(state.applicationContext, ids)
        return ids.size
    }
}

/** 0 getRequireWiFiSetting, 1 popProgressUpdates, 2 popResumeData, 3 popStatusUpdates. */
class PluginStateLambda(val state: DownloaderState, val variant: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? {
        val prefs = Prefs.of(state.applicationContext)
        if (variant == 0) return prefs.getLong(WiFiRequirement.KEY_REQUIRE_WIFI, 0L).toInt()
        return HttpResponseResult.pop(prefs, listOf("", "progressUpdates", "resumeData", "statusUpdates")[variant])
    }
}

/** 0 cancelTasksWithIds, 1 moveToSharedStorage, 2 requireWiFi. */
class PluginTaskLambda(val call: MethodCall, val state: DownloaderState, val variant: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? {
        val args = call.arguments as List<*>
        val context = state.applicationContext
        if (variant == 0) return DownloaderState.cancelTasksWithIds(context, args.map { it as String })
        if (variant == 2) return WiFiRequirement.changes.send(WiFiChange(context, args[0] as Int, args[1] as Boolean)).let { null }
        // Moved as a copy of the task: url the file's path, baseDirectory and directory the shared destination
        val task = TaskFiles.task(args[0])
        return TaskCoroutine(context, task.copy(url = task.file(context).path, baseDirectory = args[1] as Int, directory = args[2] as String? ?: ""), 22)
            .invoke(null)
    }
}

/** 10 updateNotification: a task's new notification config, shown at once. */
class PluginMethodLambda(val call: MethodCall, val state: DownloaderState, val variant: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? {
        val args = call.arguments as List<*>
        val task = TaskFiles.task(args[0])
        DownloaderState.notificationConfigs[task.taskId] = args[1] as String
        Notifications.statuses[task.taskId]?.let { Notifications.show(state.applicationContext, task, it) }
        return null
    }
}

/** A chunk's post failed: the chunk can't run, so the task fails. */
class ChunkFailureLambda(val result: HttpResponseResult, val chunk: TaskChunk) : suspend () -> Unit {
    override suspend fun invoke() =
        result.chunkStatusUpdate(chunk.task.taskId, TaskStatus.failed, TaskException(TaskExceptionType.general, -1, "Could not enqueue chunk"), null)
}

/** The tasks of a notification, as JSON. */
class TaskBatch(val json: String) {
    fun tasks() = Json.decodeFromString(ListSerializer(DownloadTask.serializer()), json)
}

/** A result that completes the deferred: true only for a true reply (variant 0). */
class DeferredMethodResult(val deferred: CompletableDeferred<Boolean>, val variant: Int) : MethodChannel.Result {
    override fun success(result: Any?) { deferred.complete(result == true) }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { deferred.complete(false) }
    override fun notImplemented() { deferred.complete(false) }
}
