/*
 * Collects what a worker learns about a response and, for a parallel download, turns chunk posts
 * into the parent's completion and progress. taskCompletion resolves once: complete when every
 * chunk is complete, or failed as soon as one fails, at which point the other unfinished chunks
 * are cancelled. The companion posts status updates and keeps any that fail to deliver in
 * preferences until popped. It also takes tasks with a final status out of the task map.
 */
package downloader

import android.content.SharedPreferences
import downloader.TaskStatus.*
import kotlin.concurrent.write
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.*

/** What the response said; for a parallel download, its chunks. */
class HttpResponseResult(val taskRunner: TaskWorker) {
    // complete on an already completed deferred is ignored, so the first outcome stands.
    val taskCompletion = CompletableDeferred<TaskStatus>()
    var chunks = listOf<TaskChunk>()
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
        // Keys are lowercased and values joined with ", ". A null key, such as the status line's,
        // is dropped.
        responseHeaders = headers.mapNotNull { (key, value) -> key?.let { it.lowercase() to value.joinToString() } }.toMap()
    }

    fun processHeaders(headers: Map<String?, List<String>>) {
        val contentType = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value?.first() ?: return
        // "text/html; charset=UTF-8" gives mimeType text/html and charset UTF-8; without
        // Content-Type both stay null.
        mimeType = contentType.substringBefore(';').trim()
        charset = Regex("""charset=([^;\s]+)""", RegexOption.IGNORE_CASE).find(contentType)?.groupValues?.get(1)
    }

    /** All chunks complete complete the task; a failed one fails it and cancels the others. */
    suspend fun chunkStatusUpdate(taskId: String, status: TaskStatus, exception: TaskException?, body: String?) {
        // An unknown taskId changes no chunk, but the checks below still run.
        chunks.firstOrNull { it.task.taskId == taskId }?.status = status
        if (status == complete && chunks.all { it.status == complete }) taskCompletion.complete(status)
        // Only failed and notFound fail the task; canceled or paused is just recorded.
        if (status != failed && status != notFound) return
        taskException = exception ?: TaskException(TaskExceptionType.general, -1, "Chunk $taskId failed")
        responseBody = body
        // The failing chunk is already final, so only the others still in progress are cancelled.
        DownloaderState.cancelTasksWithIds(taskRunner.applicationContext, chunks.filter { !it.status.isFinal }.map { it.task.taskId })
        taskCompletion.complete(failed)
    }

    /** The task's progress is the bytes done over all chunks. */
    suspend fun chunkProgressUpdate(taskId: String, progress: Double) {
        chunks.firstOrNull { it.task.taskId == taskId }?.progress = progress
        // Inclusive ranges weigh each chunk's progress: 0-499 at 1.0 and 500-999 at 0.5 give 750
        // bytes.
        val done = chunks.sumOf { (it.toByte - it.fromByte + 1) * it.progress }.toLong()
        // When done equals the length, or the length is unknown (-1), nothing is reported.
        if (done < contentLength) taskRunner.updateProgress(contentLength, done)
    }

    companion object {
        /** Posts a status, kept if the post fails; a final one takes the task out of the task map. */
        suspend fun processStatusUpdate(
            task: DownloadTask, status: TaskStatus, taskException: TaskException? = null, responseBody: String? = null,
            responseHeaders: Map<String, String>? = null, responseStatusCode: Int? = null, mimeType: String? = null,
            charset: String? = null, responseMessage: String? = null, prefs: SharedPreferences,
        ) {
            // Bit 1 of updates decides: 1 and 3 post statuses and 2 does not, though a final
            // status still ends the task.
            if (task.updates and 1 != 0) {
                val exception = taskException?.let { Json.encodeToString(TaskException.serializer(), it) }
                val args = arrayListOf(status.ordinal, exception, responseBody, responseHeaders, responseStatusCode, mimeType, charset, responseMessage)
                TaskWorker.postOnBackgroundChannel(ChannelPostRequest(task, "statusUpdate", args) { keep(prefs, "statusUpdates", task, args) })
            }
            if (status.isFinal) {
                DownloaderState.editTasks(prefs) { it.remove(task.taskId) }
                TaskWorker.endedTaskIds.send(task.taskId)
            }
            TaskWorker.lastUpdateTime = System.currentTimeMillis()
        }

        /** Keeps a failed post (task JSON, then arguments) by taskId. */
        fun keep(prefs: SharedPreferences, key: String, task: DownloadTask, args: List<Any?>) = DownloaderState.prefsLock.write {
            // Each task has one kept post, so a later failure for the same taskId replaces the
            // earlier entry.
            val kept = Json.parseToJsonElement(prefs.getString(key, null) ?: "{}").jsonObject
            val update = toJson(listOf(Json.encodeToString(DownloadTask.serializer(), task)) + args)
            prefs.edit().putString(key, JsonObject(kept + (task.taskId to update)).toString()).apply()
        }

        /** The kept posts under the key, forgotten once taken. */
        fun pop(prefs: SharedPreferences, key: String) = DownloaderState.prefsLock.write { prefs.getString(key, null).also { prefs.edit().remove(key).apply() } ?: "{}" }

        /**
         * Maps become objects with string keys, lists become arrays and numbers stay numbers.
         * Anything else, booleans included, becomes a string, and null becomes JSON null.
         */
        private fun toJson(value: Any?): JsonElement = when (value) {
            is Map<*, *> -> JsonObject(value.map { it.key.toString() to toJson(it.value) }.toMap())
            is List<*> -> JsonArray(value.map(::toJson))
            is Number -> JsonPrimitive(value)
            else -> JsonPrimitive(value?.toString())
        }
    }
}
