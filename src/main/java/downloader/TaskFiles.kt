package downloader

import android.content.*
import android.net.Uri
import android.os.Environment
import java.io.File
import kotlinx.serialization.json.Json

/** File operations on a task whose url is the file's path. */
object TaskFiles {
    /** Moves it to shared destination baseDirectory, under directory: its new path or null. */
    fun moveToSharedStorage(context: Context, task: DownloadTask): Any? = runCatching {
        File(task.url).run { copyTo(shared(task.baseDirectory, task.directory, task.filename), true).also { delete() }.path }
    }.getOrNull()

    /** Opens the file as mime type metaData: whether an activity took it. */
    fun open(context: Context, task: DownloadTask): Any? = try {
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File(task.url)), task.metaData)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }

    // 0 downloads, 1 images, 2 video, 3 audio, 4 files, 5 the external storage root
    fun shared(destination: Int, directory: String?, name: String) = File(File(
        listOf("Download", "Pictures", "Movies", "Music", "Documents").getOrNull(destination)
            ?.let(Environment::getExternalStoragePublicDirectory) ?: Environment.getExternalStorageDirectory(),
        directory ?: ""), name)

    fun task(json: Any?) = Json.decodeFromString(DownloadTask.serializer(), json as String)
}
