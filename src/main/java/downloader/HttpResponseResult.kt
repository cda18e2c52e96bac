package downloader

import android.content.SharedPreferences
import kotlin.concurrent.write
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.*

/** What a download's response said, and, for a parallel download, the state of its chunks. */
class HttpResponseResult(val taskRunner: TaskWorker) {
    val taskCompletion = CompletableDeferred<TaskStatus>()
    var chunks: List<TaskChunk> = emptyList()
    var isResume = false
    var chunksJson = ""
    var contentLength = -1L
    var taskException: TaskException? = null
    var responseBody: String? = null
    var responseHeaders: Map<String, String>? = null
    var responseStatusCode: Int? = null
    var mimeType: String? = null
    var charset: String? = null
    var responseMessage: String? = null

    fun recordResponseHeaders(headers: Map<String?, List<String>>) {
        responseHeaders = headers.mapNotNull { (key, value) -> key?.let { it.lowercase() to value.joinToString() } }.toMap()
    }

    /** Mime type and charset from Content-Type. */
    fun processHeaders(headers: Map<String?, List<String>>) {
        val contentType = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value?.first() ?: return
        mimeType = contentType.substringBefore(';').trim()
        charset = Regex("""charset=([^;\s]+)""", RegexOption.IGNORE_CASE).find(contentType)?.groupValues?.get(1)
    }

    /** A chunk's status: all complete completes the task, a failed one fails it. */
    suspend fun chunkStatusUpdate(taskId: String, status: TaskStatus, exception: TaskException?, body: String?) {
        val chunk = chunks.firstOrNull { it.task.taskId == taskId } ?: return
        chunk.status = status
        when (status) {
            TaskStatus.complete -> if (chunks.all { it.status == TaskStatus.complete }) taskCompletion.complete(status)
            TaskStatus.failed, TaskStatus.notFound -> {
                taskException = exception ?: TaskException(TaskExceptionType.general, -1, "Chunk $taskId failed")
                responseBody = body
                DownloaderState.cancelTasksWithIds(taskRunner.applicationContext, chunks.filter { !it.status.isFinal }.map { it.task.taskId })
                taskCompletion.complete(TaskStatus.failed)
            }
            else -> {}
        }
    }

    /** A chunk's progress: the task's progress is the bytes done over all its chunks. */
    suspend fun chunkProgressUpdate(taskId: String, progress: Double) {
        val chunk = chunks.firstOrNull { it.task.taskId == taskId } ?: return
        chunk.progress = progress
        val done = chunks.sumOf { (it.toByte - it.fromByte + 1) * it.progress }.toLong()
        if (done < contentLength) taskRunner.updateProgress(contentLength, done)
    }

    companion object {
        /**
         * Posts a task's status; a final status takes the task out of the task map. A post that
         * fails keeps the update until popStatusUpdates.
         */
        suspend fun processStatusUpdate(
            task: DownloadTask,
            status: TaskStatus,
            taskException: TaskException? = null,
            responseBody: String? = null,
            responseHeaders: Map<String, String>? = null,
            responseStatusCode: Int? = null,
            mimeType: String? = null,
            charset: String? = null,
            responseMessage: String? = null,
            prefs: SharedPreferences,
        ) {
            if (task.updates and 1 != 0) {
                val args = arrayListOf<Any?>(
                    status.ordinal, taskException?.let { Json.encodeToString(TaskException.serializer(), it) },
                    responseBody, responseHeaders, responseStatusCode, mimeType, charset, responseMessage,
                )
                TaskWorker.postOnBackgroundChannel(ChannelPostRequest(task, "statusUpdate", args) {
                    keep(prefs, DownloaderState.KEY_STATUS_UPDATES, task, args)
                })
            }
            if (status.isFinal) {
                DownloaderState.editTasks(prefs) { it.remove(task.taskId) }
                TaskWorker.endedTaskIds.send(task.taskId)
            }
            TaskWorker.lastUpdateTime = System.currentTimeMillis()
        }

        /** Keeps an update that could not be posted, by taskId, under the key. */
        fun keep(prefs: SharedPreferences, key: String, task: DownloadTask, args: List<Any?>) = DownloaderState.prefsLock.write {
            val kept = prefs.getString(key, null)?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
            val update = toJson(listOf(Json.encodeToString(DownloadTask.serializer(), task)) + args)
            prefs.edit().putString(key, JsonObject(kept + (task.taskId to update)).toString()).apply()
        }

        /** The kept updates under the key as a JSON object, forgotten once taken. */
        fun pop(prefs: SharedPreferences, key: String): String = DownloaderState.prefsLock.write {
            val kept = prefs.getString(key, null) ?: "{}"
            prefs.edit().remove(key).apply()
            kept
        }

        private fun toJson(value: Any?): JsonElement = when (value) {
            null -> JsonNull
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Map<*, *> -> JsonObject(value.map { it.key.toString() to toJson(it.value) }.toMap())
            is List<*> -> JsonArray(value.map { toJson(it) })
            else -> JsonPrimitive(value.toString())
        }
    }
}
