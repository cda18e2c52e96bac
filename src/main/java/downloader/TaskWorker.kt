/*
 * Runs one DownloadTask decoded from the "Task" input. doWork posts running, then downloads either
 * as a single stream or as parallel chunks. It posts the final status unless the task id is in
 * stoppedTaskIds. A single download resumes from ResumeData and StartByte, writes to a temp file
 * and copies it to the destination at the end. A pause is requested through
 * DownloaderState.pausedIds and answered with resume data. Progress posts are throttled through
 * DownloaderState.lastProgress and lastProgressTimes, which also drive the notification. The
 * companion's channels and lastUpdateTime are shared by all workers.
 */
package downloader

import android.content.Context
import java.io.*
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import downloader.TaskStatus.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json

class TaskWorker(applicationContext: Context, spec: r1.p_2) : j1.v_2(applicationContext, spec) {
    /**
     * It is a var because a "?" filename is replaced once the response headers suggest one.
     */
    var task = Json.decodeFromString(DownloadTask.serializer(), spec.input.getValue("Task"))

    /** Settings, and the posts that failed. */
    val prefs = Prefs.of(applicationContext)

    override suspend fun doWork() = withContext(Dispatchers.IO) {
        val result = HttpResponseResult(this@TaskWorker)
        TaskCoroutine(result, task, 20).invoke(this)
        HttpResponseResult.processStatusUpdate(task, running, prefs = prefs)
        val status = Ref.ObjectRef<TaskStatus>()
        // Only an IOException becomes failed with a connection exception; cancellation and other
        // exceptions propagate out of doWork.
        status.element = try {
            if (task.isParallel) parallelDownload(result) else download(result)
        } catch (e: IOException) {
            result.taskException = TaskException(TaskExceptionType.connection, -1, e.toString())
            failed
        }
        // A task stopped from outside posts nothing more
        if (task.taskId !in DownloaderState.stoppedTaskIds) TaskCoroutine(result, status, 21).invoke(this)
        true
    }

    private suspend fun download(result: HttpResponseResult): TaskStatus {
        // A "?" name is unknown before the response, so the check for an existing file cannot run
        // then.
        if (task.filename != "?" && prefs.getBoolean("configSkipExistingFiles", false) && task.file(applicationContext).exists()) return complete
        val resumeData = spec.input["ResumeData"]
        val startByte = spec.input["StartByte"]?.toLong() ?: 0L
        // A resumed task asks for the rest of its range
        val range = Regex("""bytes=(\d+)-(\d*)""").find(task.headers["Range"] ?: "")?.groupValues ?: listOf("", "0", "")
        val rest = "bytes=${range[1].toLong() + startByte}-${range[2]}"
        val connection = HttpUtils.connect(applicationContext, task.url, if (resumeData == null) task.headers else task.headers + ("Range" to rest))
        val code = connection.responseCode
        result.responseStatusCode = code
        result.responseMessage = connection.responseMessage
        result.recordResponseHeaders(connection.headerFields)
        result.processHeaders(connection.headerFields)
        if (code !in 200..206) {
            result.responseBody = HttpUtils.responseContent(connection)
            result.taskException = TaskException(TaskExceptionType.httpResponse, code, result.responseBody?.ifEmpty { null } ?: result.responseMessage)
            // The description is the response body, or the status message when the body is null or
            // empty.
            return if (code == 404) notFound else failed
        }
        if (task.filename == "?") task = task.withSuggestedFilename(applicationContext, connection.headerFields, true)
        // Only a partial response to a Range request resumes; any other response starts over
        val append = resumeData != null && code == 206
        val tempFile = if (append) File(resumeData!!) else File(tempDir(), "downloader" + Random.nextInt())
        var done = if (append) startByte else 0L
        val length = connection.contentLengthLong
        // On a 206 Content-Length covers only the rest, so with 50 bytes kept and 100 to come,
        // total is 150; -1 means unknown.
        val total = if (length >= 0) done + length else -1L
        val destination = task.file(applicationContext).apply { parentFile!!.mkdirs() }
        // The setting is in MB: 10 becomes 10485760 bytes. With an unknown length of -1 the check
        // adds 1 byte of headroom.
        val reserve = prefs.getLong("configCheckAvailableSpace", 0L) shl 20
        if (reserve > 0 && destination.parentFile!!.usableSpace - length < reserve) {
            result.taskException = TaskException(TaskExceptionType.fileSystem, -1, "Not enough space for the file")
            return failed
        }
        // The default, Long.MAX_VALUE shr 20 shifted back, is never exceeded, so the worker runs
        // in the foreground only when a threshold in MB is set.
        if (length > prefs.getLong("configForegroundFileSize", Long.MAX_VALUE shr 20) shl 20) {
            Notifications.show(applicationContext, task, running)?.let { setForeground(it.first, it.second) }
        }
        tempFile.parentFile!!.mkdirs()
        FileOutputStream(tempFile, append).use { output ->
            val buffer = ByteArray(8192)
            var n = 0
            // n starts at 0, so the first pass writes nothing and only checks for a pause before
            // the first read; read returns -1 at the end.
            while (n >= 0) {
                output.write(buffer, 0, n)
                done += n
                // Throws CancellationException once the work was stopped, which ends the loop and
                // leaves the temp file.
                currentCoroutineContext().ensureActive()
                // A recorded pause stops the download and posts its resume data
                if (DownloaderState.pausedIds.remove(task.taskId)) {
                    val resume = arrayListOf<Any?>(tempFile.path, done)
                    // The block keeps the same resume data in prefs under "resumeData".
                    postOnBackgroundChannel(ChannelPostRequest(task, "resumeData", resume) {
                        HttpResponseResult.keep(prefs, "resumeData", task, resume)
                    })
                    return paused
                }
                updateProgress(total, done)
                n = connection.inputStream.read(buffer)
            }
        }
        // The temp file is deleted only after the copy returned, so a failed copy leaves it in
        // place.
        tempFile.copyTo(destination, true)
        tempFile.delete()
        return complete
    }

    /** Fetches the chunks as tasks of their own, then joins their files in order. */
    private suspend fun parallelDownload(result: HttpResponseResult): TaskStatus {
        result.isResume = "ResumeData" in spec.input
        result.chunksJson = spec.input["ResumeData"] ?: ""
        DownloaderState.parallelDownloads[task.taskId] = result
        val monitor = CoroutineScope(Dispatchers.Default).launch { TaskCoroutine(result, 17).invoke(this) }
        try {
            val connection = HttpUtils.connect(applicationContext, task.url, task.headers)
            try {
                // An IllegalStateException from variant 14 becomes failed with its message, which
                // is where chunk errors such as missing range support surface.
                MethodCallSuspendLambda(result, connection, 14, false).invoke(null)
            } catch (e: IllegalStateException) {
                result.taskException = TaskException(TaskExceptionType.general, -1, e.message)
                return failed
            } finally {
                connection.disconnect()
            }
            // Suspends until the chunks settle the parent's status through taskCompletion.
            val status = result.taskCompletion.await()
            if (status == complete) {
                FileOutputStream(task.file(applicationContext).apply { parentFile!!.mkdirs() }).use { output ->
                    for (chunk in result.chunks) {
                        // Chunks are appended in list order, and each chunk's file is deleted
                        // after its bytes are copied.
                        chunk.task.file(applicationContext).apply { inputStream().use { it.copyTo(output) } }.delete()
                    }
                }
            }
            return status
        } finally {
            // When WorkManager stopped it, the monitor stays to cancel the chunks
            if (!k()) monitor.cancel()
            DownloaderState.parallelDownloads.remove(task.taskId)
        }
    }

    /**
     * The order is configTempFilePath, then the cache dir if configUseCacheDir is set, else
     * filesDir.
     */
    private fun tempDir() = prefs.getString("configTempFilePath", null)?.let { File(it) }
        ?: if (prefs.getBoolean("configUseCacheDir", false)) applicationContext.cacheDir else applicationContext.filesDir

    /** Posts progress at most every half second, and always when it reaches the end. */
    suspend fun updateProgress(expectedFileSize: Long, bytesDone: Long) {
        val progress = if (expectedFileSize > 0) bytesDone.toDouble() / expectedFileSize else 0.0
        val now = System.currentTimeMillis()
        val last = DownloaderState.lastProgress[task.taskId]
        // The first call always posts. Example: last 0.40 posted at 1000 ms and 0.45 at 1300 ms is
        // skipped, while 1.0 passes at once unless it equals last. The times map is written
        // together with lastProgress, so the !! holds.
        if (progress == last || (last != null && progress < 1.0 && now - DownloaderState.lastProgressTimes[task.taskId]!! < 500L)) return
        DownloaderState.lastProgress[task.taskId] = progress
        DownloaderState.lastProgressTimes[task.taskId] = now
        // Bit 2 of updates asks for progress posts; the notification is refreshed either way.
        if (task.updates and 2 != 0) {
            val args = arrayListOf<Any?>(progress, expectedFileSize)
            postOnBackgroundChannel(ChannelPostRequest(task, "progressUpdate", args) {
                HttpResponseResult.keep(prefs, "progressUpdates", task, args)
            })
        }
        lastUpdateTime = now
        updateNotification(task, running)
    }

    fun updateNotification(task: DownloadTask, status: TaskStatus) = Notifications.update(this, task, status)

    companion object {
        /** Posts waiting for the background channel, drained in turn. */
        val channelPosts = Channel<ChannelPostRequest>(Channel.UNLIMITED)

        /** Tasks that ended, whose per-task state is then cleared. */
        val endedTaskIds = Channel<String>(Channel.UNLIMITED)

        // Written from several worker threads, so it is marked @Volatile.
        @Volatile var lastUpdateTime = 0L

        // The channel is unlimited, so trySend does not suspend.
        fun postOnBackgroundChannel(request: ChannelPostRequest) = channelPosts.trySend(request)
    }
}
