/*
 * Defines the task model that crosses the channels as JSON, together with the chunks a parallel
 * download splits into, the task statuses and exceptions, and the channel post request.
 * DownloadTask also resolves where its file lives and picks a file name from response headers.
 */
package downloader

import android.content.Context
import java.io.File
import kotlinx.serialization.*

@Serializable
data class DownloadTask(
    val taskId: String, val url: String,
    // Several urls or chunks make a parallel download
    @SerialName("urls") val urlList: List<String> = emptyList(),
    val filename: String = "?",
    val headers: Map<String, String> = emptyMap(),
    val directory: String = "",
    // 0 documents, 1 temporary, 2 support, 3 library
    val baseDirectory: Int = 0,
    val group: String = "default",
    // 1 status, 2 progress, 3 both
    val updates: Int = 3,
    val requiresWiFi: Boolean = false, val retriesRemaining: Int = 0, val metaData: String = "", val chunks: Int = 1,
) {
    // A task with no url list downloads its single url.
    val urls get() = urlList.ifEmpty { listOf(url) }
    val isParallel get() = chunks > 1 || urlList.size > 1

    // baseDirectory indexes the list: 0 the root, 1 the cache dir, 2 root/support, 3 root/library.
    // For example, 2 with directory "d" and filename "f" gives filesDir/support/d/f.
    fun file(context: Context): File {
        val external = Prefs.of(context).getBoolean("configUseExternalStorage", false)
        val root = if (external) context.getExternalFilesDir(null)!! else context.filesDir
        val base = listOf(root, if (external) context.externalCacheDir!! else context.cacheDir, File(root, "support"), File(root, "library"))
        return File(File(base[baseDirectory], directory), filename)
    }

    /** The task named by the response headers; made unique if asked. */
    fun withSuggestedFilename(context: Context, headers: Map<String?, List<String>>, unique: Boolean): DownloadTask {
        var name = HttpUtils.suggestedFilename(this, headers)
        val (base, extension) = FileNames.baseAndExtension(name)
        var n = 1
        // Tried names count up from 1, putting (1), then (2), between base and extension until no
        // such file exists.
        while (unique && copy(filename = name).file(context).exists()) name = "$base (${n++})$extension"
        return copy(filename = name)
    }
}

/**
 * The ordinal is what statusUpdate posts, so the order is part of the protocol: complete is 2.
 */
enum class TaskStatus { enqueued, running, complete, notFound, failed, canceled, waitingToRetry, paused;

    val isFinal get() = this in listOf(complete, notFound, failed, canceled)
}

enum class TaskExceptionType { general, fileSystem, url, connection, resume, httpResponse }

@Serializable
data class TaskException(val type: TaskExceptionType, val httpResponseCode: Int = -1, val description: String? = "")

/** A part of a parallel download: its own [task], with the parent's taskId as metaData. */
@Serializable
data class TaskChunk(val fromByte: Long, val toByte: Long, val task: DownloadTask, var status: TaskStatus, var progress: Double = 0.0) {
    /**
     * Range bounds are inclusive: 0 and 999 send bytes=0-999, which is 1000 bytes, replacing any
     * parent Range header. The taskId is the text after the filename's last dot.
     */
    constructor(parent: DownloadTask, url: String, filename: String, fromByte: Long, toByte: Long) : this(
        fromByte, toByte, DownloadTask(
            filename.substringAfterLast('.'), url, filename = filename, headers = parent.headers + ("Range" to "bytes=$fromByte-$toByte"),
            baseDirectory = 1, group = "chunk", requiresWiFi = parent.requiresWiFi, metaData = parent.taskId,
        ),
        TaskStatus.enqueued,
    )
}

/** A post on the background channel; [onFailure] runs when it is not delivered. */
class ChannelPostRequest(val task: DownloadTask, val method: String, val argument: Any?, val onFailure: (suspend () -> Unit)?)

class MethodCallException(val code: String, val errorMessage: String) : Exception(errorMessage)
