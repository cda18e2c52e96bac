package downloader

import android.content.Context
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A download as the Dart side describes it; sent back and forth as JSON. */
@Serializable
data class DownloadTask(
    val taskId: String,
    val url: String,
    // With more than one url, or more than one chunk, the task downloads in parallel
    @SerialName("urls") val urlList: List<String> = emptyList(),
    val filename: String = "?",
    val headers: Map<String, String> = emptyMap(),
    val directory: String = "",
    // 0 application documents, 1 temporary, 2 application support, 3 application library
    val baseDirectory: Int = 0,
    val group: String = "default",
    // 0 no updates, 1 status, 2 progress, 3 status and progress
    val updates: Int = 3,
    val requiresWiFi: Boolean = false,
    val retries: Int = 0,
    val retriesRemaining: Int = 0,
    val allowPause: Boolean = false,
    val metaData: String = "",
    val chunks: Int = 1,
) {
    val urls get() = urlList.ifEmpty { listOf(url) }

    val isParallel get() = chunks > 1 || urlList.size > 1

    /** The base directory of this task, on external storage when configured so. */
    fun baseDir(context: Context): File {
        val external = DownloaderState.prefs(context).getBoolean("configUseExternalStorage", false)
        val root = if (external) context.getExternalFilesDir(null)!! else context.filesDir
        return when (baseDirectory) {
            1 -> if (external) context.externalCacheDir!! else context.cacheDir
            2 -> File(root, "support")
            3 -> File(root, "library")
            else -> root
        }
    }

    fun file(context: Context) = File(File(baseDir(context), directory), filename)

    /** The task with its filename taken from the response headers, made unique if asked. */
    fun withSuggestedFilename(context: Context, headers: Map<String?, List<String>>, unique: Boolean): DownloadTask {
        var name = HttpUtils.suggestedFilename(this, headers)
        if (unique) {
            val (base, extension) = l5.a_2.V(name)
            var n = 1
            while (copy(filename = name).file(context).exists()) name = "$base (${n++})$extension"
        }
        return copy(filename = name)
    }
}

enum class TaskStatus { enqueued, running, complete, notFound, failed, canceled, waitingToRetry, paused;

    val isFinal get() = this == complete || this == notFound || this == failed || this == canceled
}

enum class TaskExceptionType { general, fileSystem, url, connection, resume, httpResponse }

@Serializable
data class TaskException(
    val type: TaskExceptionType,
    val httpResponseCode: Int = -1,
    val description: String? = "",
)

/** One part of a parallel download, downloaded as its own [task] into a temporary file. */
@Serializable
data class TaskChunk(
    val parentTaskId: String,
    val url: String,
    val filename: String,
    val fromByte: Long,
    val toByte: Long,
    val task: DownloadTask,
    var status: TaskStatus = TaskStatus.enqueued,
    var progress: Double = 0.0,
) {
    constructor(parent: DownloadTask, url: String, filename: String, fromByte: Long, toByte: Long) : this(
        parent.taskId, url, filename, fromByte, toByte,
        DownloadTask(
            taskId = filename.substringAfterLast('.'), url = url, filename = filename,
            headers = parent.headers + ("Range" to "bytes=$fromByte-$toByte"), baseDirectory = 1,
            group = CHUNK_GROUP, updates = 3, requiresWiFi = parent.requiresWiFi, retries = parent.retries,
            retriesRemaining = parent.retries, allowPause = parent.allowPause, metaData = parent.taskId,
        ),
    )

    companion object {
        const val CHUNK_GROUP = "chunk"
    }
}

/** A post on the background channel; [onFailure] runs when it is not delivered. */
class ChannelPostRequest(
    val task: DownloadTask,
    val method: String,
    val argument: Any?,
    val onFailure: (suspend () -> Unit)?,
)

class MethodCallException(val code: String, val errorMessage: String) : Exception(errorMessage)
