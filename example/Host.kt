package example

import android.app.Activity
import android.os.Looper
import downloader.DownloaderState
import downloader.TaskStatus
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the Flutter engine's and the Dart side's part: attaches the plugin, sends method calls
 * on its channel and answers its background-channel posts with true. Chunk tasks are enqueued
 * and their updates handed back to their parent, as the Dart side does.
 */
class Host(val print: Boolean = false) {
    val context = RuntimeEnvironment.getApplication()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val plugin = DownloaderState()
    val activityBinding = ActivityPluginBinding(activity)
    private val dart: BinaryMessenger
    private val channel: MethodChannel
    /** Each post as method, taskId and the arguments after the task. */
    val posts = java.util.concurrent.CopyOnWriteArrayList<Triple<String, String, List<Any?>>>()
    val resumeData = mutableMapOf<String, List<Any?>>()

    init {
        val (pluginSide, dartSide) = BinaryMessenger.pair()
        dart = dartSide
        channel = MethodChannel(dart, DownloaderState.CHANNEL)
        MethodChannel(dart, DownloaderState.CHANNEL + ".background").setMethodCallHandler { call, result ->
            val args = call.arguments as List<*>
            val taskJson = Json.parseToJsonElement(args[0] as String).jsonObject
            val taskId = taskJson["taskId"]!!.jsonPrimitive.content
            val rest = args.drop(1)
            posts.add(Triple(call.method, taskId, rest))
            if (print) println("post ${call.method} $taskId ${describe(call.method, rest)}")
            val parent = taskJson["metaData"]?.jsonPrimitive?.content
            when {
                call.method == "enqueueChild" -> channel.invokeMethod("enqueue", listOf(rest[0]), null)
                call.method == "resumeData" -> resumeData[taskId] = listOf(args[0]) + rest
                call.method == "pauseTasks" ->
                    for (chunk in Json.parseToJsonElement(rest[0] as String) as List<*>) {
                        channel.invokeMethod("pause", (chunk as kotlinx.serialization.json.JsonObject)["taskId"]!!.jsonPrimitive.content, null)
                    }
                taskJson["group"]?.jsonPrimitive?.content != "chunk" -> {}
                call.method == "statusUpdate" ->
                    channel.invokeMethod("chunkStatusUpdate", listOf(parent, taskId, rest[0], rest[1], rest[2]), null)
                call.method == "progressUpdate" ->
                    channel.invokeMethod("chunkProgressUpdate", listOf(parent, taskId, rest[0]), null)
            }
            result.success(true)
        }
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context, pluginSide))
        plugin.onAttachedToActivity(activityBinding)
    }

    private fun describe(method: String, rest: List<Any?>): String =
        if (method == "statusUpdate") (listOf(TaskStatus.entries[rest[0] as Int]) + rest.drop(1).filterNotNull()).joinToString(" ")
        else rest.joinToString(" ")

    /** Sends a call and waits for its reply; an error reply comes back as an Exception. */
    fun call(method: String, arguments: Any? = null): Any? {
        var reply: Any? = Unit
        channel.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Exception("$errorCode: $errorMessage")
            }

            override fun notImplemented() {
                reply = Exception("notImplemented")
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

    /** Waits until WorkManager holds no work and the posts have been answered. */
    fun waitForTasks(timeoutMs: Long = 60000L) = waitUntil(timeoutMs) {
        k1.v_2.c(context).unfinished().isEmpty() && downloader.TaskWorker.channelPosts.isEmpty
    }
}
