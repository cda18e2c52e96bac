package l5

import android.content.SharedPreferences
import downloader.DownloadTask
import downloader.DownloaderState
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object f_2 {
    val taskMapSerializer = MapSerializer(String.serializer(), DownloadTask.serializer())

    /** The stored task map, taskId to task. */
    @JvmStatic
    fun Z(prefs: SharedPreferences): Map<String, DownloadTask> =
        prefs.getString(DownloaderState.KEY_TASK_MAP, null)?.let { Json.decodeFromString(taskMapSerializer, it) }
            ?: emptyMap()

    /**
     * The content length from the response, else from the task's Range header (bytes=from-to)
     * or its Known-Content-Length header; -1 when unknown.
     */
    @JvmStatic
    fun U(headers: Map<String?, List<String>>, task: DownloadTask): Long {
        headers.entries.firstOrNull { it.key.equals("Content-Length", true) }?.value?.firstOrNull()
            ?.toLongOrNull()?.let { return it }
        val range = task.headers.entries.firstOrNull { it.key.equals("Range", true) }?.value
        val match = range?.let { Regex("""bytes=(\d+)-(\d+)""").find(it) }
        if (match != null) return match.groupValues[2].toLong() - match.groupValues[1].toLong() + 1
        return task.headers.entries.firstOrNull { it.key.equals("Known-Content-Length", true) }?.value
            ?.toLongOrNull() ?: -1L
    }
}
