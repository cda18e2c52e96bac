package example

import android.app.Activity
import android.os.Looper
import downloader.DownloaderState
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import kotlinx.serialization.json.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the Flutter engine's and the Dart side's part: attaches the plugin, sends calls on its
 * channel and answers its posts with true; chunk tasks are enqueued and their updates handed
 * back to their parent, and chunks are paused with it.
 */
class Host(val print: Boolean = false) {
    val context = RuntimeEnvironment.getApplication()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val activityBinding = ActivityPluginBinding(activity)
    private val pluginSide: BinaryMessenger
    private val channel: MethodChannel
    /** Each post as method, taskId and the arguments after the task. */
    val posts = java.util.concurrent.CopyOnWriteArrayList<Triple<String, String, List<Any?>>>()
    val tasks = java.util.concurrent.ConcurrentHashMap<String, String>()
    val resumeData = java.util.concurrent.ConcurrentHashMap<String, List<Any?>>()

    init {
        val (plugin, dart) = BinaryMessenger.pair()
        pluginSide = plugin
        channel = MethodChannel(dart, DownloaderState.CHANNEL)
        MethodChannel(dart, DownloaderState.CHANNEL + ".background").setMethodCallHandler { call, result ->
            val args = call.arguments as List<*>
            // A post carries its task's JSON first, notificationTap its taskId
            val task = (args[0] as String).takeIf { it.startsWith("{") }?.let { Json.parseToJsonElement(it).jsonObject }
            val taskId = task?.get("taskId")?.jsonPrimitive?.content ?: args[0] as String
            val rest = args.drop(1)
            task?.let { tasks[taskId] = args[0] as String }
            posts.add(Triple(call.method, taskId, rest))
            if (print) println("post ${call.method} $taskId " + rest.joinToString(" "))
            val parent = task?.get("metaData")?.jsonPrimitive?.content
            when {
                call.method == "enqueueChild" -> channel.invokeMethod("enqueue", listOf(rest[0]))
                call.method == "resumeData" -> resumeData[taskId] = args
                call.method == "pauseTasks" -> for (chunk in Json.parseToJsonElement(rest[0] as String).jsonArray) {
                    channel.invokeMethod("pause", chunk.jsonObject["taskId"]!!.jsonPrimitive.content)
                }
                task?.get("group")?.jsonPrimitive?.content != "chunk" -> {}
                call.method == "statusUpdate" -> channel.invokeMethod("chunkStatusUpdate", listOf(parent, taskId) + rest.take(3))
                call.method == "progressUpdate" -> channel.invokeMethod("chunkProgressUpdate", listOf(parent, taskId, rest[0]))
            }
            result.success(true)
        }
        DownloaderState().also {
            it.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context, pluginSide))
            it.onAttachedToActivity(activityBinding)
        }
    }

    /** Sends a call and waits for its reply; an error comes back as an Exception. */
    fun call(method: String, arguments: Any? = null): Any? {
        var reply: Any? = Unit
        channel.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Exception("$errorCode: $errorMessage")
            }
        })
        waitUntil { reply != Unit }
        return reply
    }

    /** Lets the main looper run until the condition holds; false after the timeout. */
    fun waitUntil(timeoutMs: Long = 30000L, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(5)
        }
        return false
    }

    /** Waits until WorkManager holds no work and every post was answered. */
    fun waitForTasks(timeoutMs: Long = 60000L) = waitUntil(timeoutMs) {
        k1.v_2.c(context).unfinished().isEmpty() && downloader.TaskWorker.channelPosts.isEmpty
    }
}
