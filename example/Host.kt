/*
 * Attaches a DownloaderState to one end of a messenger pair and drives it from the other end. call
 * sends a method and idles the main looper until the reply comes. The background handler records
 * every post, keeps each task's latest JSON and its resume data, and relays chunk updates back to
 * the plugin as the Dart side would. waitUntil and waitForTasks let a test wait for asynchronous
 * work to settle.
 */
package example

import android.app.Activity
import android.os.Looper
import downloader.DownloaderState
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.*
import kotlinx.serialization.json.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** The Flutter engine's and the Dart side's part; posts are answered with true, chunks run as the Dart side runs them. */
class Host(val print: Boolean = false) {
    val context = RuntimeEnvironment.getApplication()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val activityBinding = ActivityPluginBinding(activity)
    /**
     * The first end goes to the plugin; the second carries both channels used here.
     */
    private val messengers = BinaryMessenger.pair()
    private val channel = MethodChannel(messengers.second, DownloaderState.CHANNEL)
    /** Each post as method, taskId and the arguments after the task. */
    val posts = java.util.concurrent.CopyOnWriteArrayList<Triple<String, String, List<Any?>>>()
    val tasks = mutableMapOf<String, String>()
    val resumeData = mutableMapOf<String, List<Any?>>()

    init {
        MethodChannel(messengers.second, DownloaderState.CHANNEL + ".background").setMethodCallHandler { call, result ->
            val args = call.arguments as List<*>
            // A post carries its task's JSON first, notificationTap its taskId
            val task = (args[0] as String).takeIf { it.startsWith("{") }?.let { Json.parseToJsonElement(it).jsonObject }
            fun field(name: String) = task?.get(name)?.jsonPrimitive?.content
            val taskId = field("taskId") ?: args[0] as String
            val rest = args.drop(1)
            // Only posts whose first argument is JSON update tasks, so tasks holds each task's
            // most recent JSON.
            task?.let { tasks[taskId] = args[0] as String }
            posts.add(Triple(call.method, taskId, rest))
            // statusUpdate carries the status ordinal, printed by name: 3 prints notFound.
            val status = if (call.method == "statusUpdate") listOf(downloader.TaskStatus.entries[rest[0] as Int]) else rest.take(1)
            if (print) println("post ${call.method} $taskId " + (status + rest.drop(1)).filterNotNull().joinToString(" "))
            when {
                // A child is enqueued with only its JSON, so it gets no notification config.
                call.method == "enqueueChild" -> channel.invokeMethod("enqueue", listOf(rest[0]))
                // The whole argument list is kept, task JSON first, for Example's resume.
                call.method == "resumeData" -> resumeData[taskId] = args
                call.method == "pauseTasks" -> Json.parseToJsonElement(rest[0] as String).jsonArray
                    .forEach { channel.invokeMethod("pause", it.jsonObject["taskId"]!!.jsonPrimitive.content) }
                // The branches below apply only to chunk tasks; a notificationTap has no task
                // JSON, so it stops here too.
                field("group") != "chunk" -> {}
                // The parent's taskId is the chunk's metaData, and take(3) passes the post's
                // status ordinal, exception JSON and response body.
                call.method == "statusUpdate" -> channel.invokeMethod("chunkStatusUpdate", listOf(field("metaData"), taskId) + rest.take(3))
                call.method == "progressUpdate" -> channel.invokeMethod("chunkProgressUpdate", listOf(field("metaData"), taskId, rest[0]))
            }
            // Every post is answered true, even when nothing was relayed.
            result.success(true)
        }
        // The engine is attached first, since that sets applicationContext and the background
        // channel.
        DownloaderState().run {
            onAttachedToEngine(FlutterPluginBinding(context, messengers.first))
            onAttachedToActivity(activityBinding)
        }
    }

    fun call(method: String, arguments: Any? = null): Any? {
        // Unit marks that no reply has come yet, because null is a valid reply.
        var reply: Any? = Unit
        channel.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Exception("$errorCode: $errorMessage") }
        })
        // If 30 s pass without a reply, Unit is returned.
        waitUntil { reply != Unit }
        return reply
    }

    /**
     * Each turn runs the main looper's queued tasks before checking, then sleeps 5 ms. It returns
     * false once timeoutMs has passed, so a wait line in Example always spends its full time.
     */
    fun waitUntil(timeoutMs: Long = 30000L, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(5)
        }
        return false
    }

    // Checked twice, for a post taken from the channel but not yet handed to the main thread
    fun waitForTasks() = (1..2).all { Thread.sleep(20); waitUntil(60000L) { k1.v_2.c(context).unfinished().isEmpty() && downloader.TaskWorker.channelPosts.isEmpty } }
}
