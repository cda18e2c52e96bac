/*
 * Reads the stored task map, derives a download's expected length, and splits filenames.
 * contentLength tries Content-Length, then a closed Range, then Known-Content-Length; for example
 * Range "bytes=100-199" gives 100. Header names match case-insensitively. baseAndExtension splits
 * at the last dot: "a.tar.gz" gives "a.tar" and ".gz", while ".bashrc" has its only dot at index 0
 * and keeps no extension.
 */
package downloader

import android.content.SharedPreferences
import kotlinx.serialization.builtins.*
import kotlinx.serialization.json.Json

object TaskUtils {
    val taskMapSerializer = MapSerializer(String.serializer(), DownloadTask.serializer())

    fun storedTasks(prefs: SharedPreferences): Map<String, DownloadTask> =
        prefs.getString(DownloaderState.KEY_TASK_MAP, null)?.let { Json.decodeFromString(taskMapSerializer, it) } ?: emptyMap()

    /** Content-Length, else from the task's Range or Known-Content-Length header; -1 when unknown. */
    fun contentLength(headers: Map<String?, List<String>>, task: DownloadTask): Long {
        fun header(map: Map<out String?, *>, key: String) = map.entries.firstOrNull { it.key.equals(key, true) }?.value
        (header(headers, "Content-Length") as List<*>?)?.first()?.toString()?.toLongOrNull()?.let { return it }
        val range = Regex("""bytes=(\d+)-(\d+)""").find(header(task.headers, "Range")?.toString() ?: "")
        if (range != null) return range.groupValues[2].toLong() - range.groupValues[1].toLong() + 1
        return header(task.headers, "Known-Content-Length")?.toString()?.toLongOrNull() ?: -1L
    }
}

object FileNames {
    /** The filename split into base and extension (with its dot, or empty). */
    fun baseAndExtension(filename: String): Pair<String, String> {
        val dot = filename.lastIndexOf('.')
        return if (dot <= 0) Pair(filename, "") else Pair(filename.substring(0, dot), filename.substring(dot))
    }
}
