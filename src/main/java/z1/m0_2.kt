package z1

import android.content.*
import android.net.Uri
import android.os.Environment
import downloader.*
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.net.URLConnection
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.Json

/** File operations on a task whose url is the file's path: q moves it to shared storage, s opens it. */
class m0_2 {
    /** Moves the file to shared destination baseDirectory, under directory: its new path or null. */
    fun q(context: Context, task: DownloadTask): Any? = runCatching {
        File(task.url).run { copyTo(shared(task.baseDirectory, task.directory, task.filename), true).also { delete() }.path }
    }.getOrNull()

    /** Opens the file as mime type metaData: whether an activity took it. */
    fun s(context: Context, task: DownloadTask): Any? = try {
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File(task.url)), task.metaData)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }

    // A path given wins over the task's file, a mime type given over the name's
    suspend fun openFile(state: DownloaderState, call: MethodCall): Any? {
        val (json, path, type) = call.arguments as List<*>
        val file = path as String? ?: task(json).file(state.applicationContext).path
        val mime = type as String? ?: URLConnection.guessContentTypeFromName(file) ?: "*/*"
        val ref = Ref.ObjectRef<DownloadTask>().apply { element = DownloadTask("", file, metaData = mime) }
        return TaskCoroutine(state.applicationContext, ref, 23).invoke(null)
    }

    fun pathInSharedStorage(state: DownloaderState, call: MethodCall): Any? {
        val (name, destination, directory) = call.arguments as List<*>
        return shared(destination as Int, directory as String?, File(name as String).name).takeIf { it.exists() }?.path
    }

    // 0 downloads, 1 images, 2 video, 3 audio, 4 files, 5 the external storage root
    private fun shared(destination: Int, directory: String?, name: String) = File(File(
        listOf("Download", "Pictures", "Movies", "Music", "Documents").getOrNull(destination)
            ?.let(Environment::getExternalStoragePublicDirectory) ?: Environment.getExternalStorageDirectory(),
        directory ?: ""), name)

    fun task(json: Any?) = Json.decodeFromString(DownloadTask.serializer(), json as String)

    companion object {
        @JvmField val a = m0_2()
    }
}
