/*
 * The plugin's entry point: it runs each Dart method call as a coroutine, keeps settings and the
 * task map in SharedPreferences, and hands tasks to WorkManager either directly or through the
 * holding queue. State shared by all instances and by workers lives in the companion: the
 * background channel, the stopped and paused ids, the holding queue and the per-task maps.
 * onAttachedToEngine must run first, because it sets applicationContext and the static background
 * channel that posts use. onAttachedToActivity supplies the Activity that permission requests
 * need.
 */
package downloader

import android.Manifest.permission.*
import android.app.Activity
import android.content.*
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build.VERSION.SDK_INT
import android.net.*
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.*
import io.flutter.plugin.common.*
import java.io.File
import java.net.URLConnection
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.write
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*
import kotlinx.serialization.json.Json

/** The plugin, as the Flutter engine creates and attaches it. */
class DownloaderState : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    lateinit var applicationContext: Context
    /**
     * SupervisorJob keeps one failing method call from cancelling the others launched here.
     */
    val defaultScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    var activity: Activity? = null
    /**
     * Reads the companion's static channel, so every instance sees the one set by the latest
     * engine attachment.
     */
    val backgroundChannel get() = background
    /**
     * Set by requestPermission and completed by the listener added in onAttachedToActivity.
     */
    private var permissionResult: CompletableDeferred<Boolean>? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = binding.applicationContext
        MethodChannel(binding.binaryMessenger, CHANNEL).setMethodCallHandler(this)
        // Stored in the companion, where backgroundChannelFor reads it; each engine attachment
        // overwrites the previous one.
        background = MethodChannel(binding.binaryMessenger, "$CHANNEL.background")
        synchronized(Companion) {
            // The consumers of the static channels run once a process
            if (!consumersStarted) for (kind in listOf(18, 19, 24, 25)) defaultScope.launch { TaskCoroutine(kind).invoke(this) }
            consumersStarted = true
        }
        // Stale tasks are dropped before any call can store a new one
        runBlocking { TaskCoroutine(this@DownloaderState, Prefs.of(applicationContext), 14).invoke(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each call runs on Dispatchers.Default, so calls can finish out of order.
        defaultScope.launch { MethodCallSuspendLambda(call, this@DownloaderState, result, 12).invoke(this) }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        Notifications.attach(this, binding)
        // The listener claims only results with request code PERMISSION_REQUEST and treats a
        // missing first grant as denied.
        binding.addRequestPermissionsResultListener { code, _, grants ->
            (code == PERMISSION_REQUEST).also { if (it) permissionResult?.complete(grants.firstOrNull() == PERMISSION_GRANTED) }
        }
    }

    /**
     * A configuration change clears the Activity until reattachment, and reattaching adds another
     * permissions listener.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activity = null
    }

    // A setting is kept under its method's name; null or false turns it off
    private fun config(call: MethodCall): Any? {
        val edit = Prefs.of(applicationContext).edit()
        when (val value = call.arguments) {
            // Booleans are stored as Boolean, numbers as Long and anything else as its string. For
            // example, configRequestTimeout with 30 stores 30L, which HttpUtils reads back with
            // getLong.
            null, false -> edit.remove(call.method)
            true -> edit.putBoolean(call.method, true)
            is Number -> edit.putLong(call.method, value.toLong())
            else -> edit.putString(call.method, value.toString())
        }
        edit.apply()
        return null
    }

    fun configRequestTimeout(call: MethodCall) = config(call)
    fun configProxyAddress(call: MethodCall) = config(call)
    fun configProxyPort(call: MethodCall) = config(call)
    /**
     * Takes no argument, so this setting can only be turned on.
     */
    fun configBypassTLSCertificateValidation() = config(MethodCall("configBypassTLSCertificateValidation", true))
    fun configCheckAvailableSpace(call: MethodCall) = config(call)
    fun configForegroundFileSize(call: MethodCall) = config(call)
    fun configUseCacheDir(call: MethodCall) = config(call)
    fun configUseExternalStorage(call: MethodCall) = config(call)
    fun configTempFilePath(call: MethodCall) = config(call)
    fun configSkipExistingFiles(call: MethodCall) = config(call)
    fun registerCallbackDispatcher(call: MethodCall) = config(call)

    /** Limits on tasks running at once (in all, per host, per group); no limits, no queue. */
    fun configHoldingQueue(call: MethodCall) {
        // Null limits mean unlimited: [3, null, null] allows 3 running in all, with no host or
        // group limit.
        val limits = (call.arguments as List<*>).map { (it as Number?)?.toInt() ?: Int.MAX_VALUE }
        // With no queue, EnqueueLambda hands tasks straight to enqueueWork.
        holdingQueue = if (limits.all { it == Int.MAX_VALUE }) null else HoldingQueue(applicationContext, limits)
    }

    fun testSuggestedFilename(call: MethodCall): String {
        val args = call.arguments as List<*>
        // Only Content-Disposition is given, so the result comes from it or from the url's last
        // path segment.
        return HttpUtils.suggestedFilename(TaskFiles.task(args[0]), mapOf("Content-Disposition" to listOf(args[1] as String)))
    }

    fun killTaskWithId(call: MethodCall): Boolean {
        // The task is marked stopped before its work is cancelled, and a canceled notification
        // shows only for a stored task.
        stoppedTaskIds.add(call.arguments as String)
        k1.v_2.c(applicationContext).cancelAllWorkByTag(call.arguments as String)
        tasks(applicationContext)[call.arguments]?.let { Notifications.show(applicationContext, it, TaskStatus.canceled) }
        return true
    }

    fun pauseAll(call: MethodCall): Boolean {
        // A task counts as running when its taskId is among the tags of unfinished work.
        val running = k1.v_2.c(applicationContext).unfinished().flatMap { it.tags }
        val ids = tasks(applicationContext).values.filter { it.group == call.arguments && it.taskId in running }
        // Tasks are only marked in pausedIds; the reply is true only when at least one was marked.
        pausedIds.addAll(ids.map { it.taskId })
        return ids.isNotEmpty()
    }

    // A path given wins over the task's file, a mime type given over the name's
    suspend fun openFile(call: MethodCall): Any? {
        val (json, path, type) = call.arguments as List<*>
        val file = path as String? ?: TaskFiles.task(json).file(applicationContext).path
        val mime = type as String? ?: URLConnection.guessContentTypeFromName(file) ?: "*/*"
        // The path travels in url and the mime type in metaData of a DownloadTask with an empty
        // taskId.
        return TaskCoroutine(applicationContext, Ref.ObjectRef<DownloadTask>().apply { element = DownloadTask("", file, metaData = mime) }, 23)
            .invoke(null)
    }

    fun pathInSharedStorage(call: MethodCall): Any? {
        val (name, destination, directory) = call.arguments as List<*>
        // Only the last name segment of the given path is used, so a/b/c.txt looks for c.txt; the
        // result is null when no such file exists.
        return TaskFiles.shared(destination as Int, directory as String?, File(name as String).name).takeIf { it.exists() }?.path
    }

    // Permissions: 0 notifications, 1 shared storage; null when this SDK asks none
    private fun permission(call: MethodCall) =
        if (call.arguments == 0) POST_NOTIFICATIONS.takeIf { SDK_INT >= 33 } else WRITE_EXTERNAL_STORAGE.takeIf { SDK_INT <= 28 }

    /** 1 denied, 2 granted. */
    fun permissionStatus(call: MethodCall) =
        if ((permission(call)?.let(applicationContext::checkSelfPermission) ?: PERMISSION_GRANTED) == PERMISSION_GRANTED) 2 else 1

    /** The Activity's answer: 1 denied, 2 granted; 4 without an Activity. */
    suspend fun requestPermission(call: MethodCall): Any? {
        // When the permission is already granted, or this SDK needs none, the reply is 2 without
        // asking.
        if (permissionStatus(call) == 2) return 2
        permissionResult = CompletableDeferred()
        (activity ?: return 4).requestPermissions(arrayOf(permission(call)), PERMISSION_REQUEST)
        // Suspends until the permissions listener answers.
        return if (permissionResult!!.await()) 2 else 1
    }

    /**
     * false when this SDK needs no permission or no Activity is attached.
     */
    fun shouldShowPermissionRationale(call: MethodCall) = permission(call)?.let { activity?.shouldShowRequestPermissionRationale(it) } ?: false

    companion object {
        /**
         * The request code the permissions listener matches.
         */
        const val PERMISSION_REQUEST = 373
        const val CHANNEL = "downloader"
        /**
         * The preferences key under which editTasks writes the task map as JSON.
         */
        const val KEY_TASK_MAP = "com.bbflight.background_downloader.taskMap.v2"

        private var background: MethodChannel? = null
        /**
         * Guarded by synchronizing on Companion in onAttachedToEngine.
         */
        private var consumersStarted = false
        /**
         * Concurrent collections, since coroutines on Dispatchers.Default read and write them.
         */
        val pausedIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /**
         * The write lock serializes read-modify-write of the stored task map and of the kept posts
         * (editTasks, keep, pop).
         */
        val prefsLock = ReentrantReadWriteLock()
        var holdingQueue: HoldingQueue? = null
        @Volatile var forceFail = false

        /** Running parallel downloads by the parent's taskId. */
        val parallelDownloads = ConcurrentHashMap<String, HttpResponseResult>()

        // Per-task state, cleared 2 s after the task's last update
        /** Tasks stopped from outside: their worker posts no status of its own. */
        val stoppedTaskIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val lastProgressTimes = ConcurrentHashMap<String, Long>()
        val lastProgress = ConcurrentHashMap<String, Double>()
        val notificationConfigs = ConcurrentHashMap<String, String>()

        // While posts are forced to fail, none reaches the channel
        fun backgroundChannelFor(taskId: String) = if (forceFail) null else background

        /** Hands the task to WorkManager; Wi-Fi required makes it wait for an unmetered network. */
        fun enqueueWork(context: Context, task: DownloadTask, resumeData: String? = null, startByte: Long? = null) {
            val setting = Prefs.of(context).getLong(WiFiRequirement.KEY_REQUIRE_WIFI, 0L)
            // Setting 1 always requires an unmetered network, 0 defers to the task's requiresWiFi,
            // and any other value never does, so with 2 a requiresWiFi task runs on any network.
            val request = if (setting == 1L || (setting == 0L && task.requiresWiFi)) NetworkRequest.Builder()
                .clearCapabilities().addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED).build() else null
            // Worker input is strings only: the task JSON, plus ResumeData and StartByte when
            // given, e.g. StartByte "1024".
            val input = mutableMapOf("Task" to Json.encodeToString(DownloadTask.serializer(), task))
            resumeData?.let { input["ResumeData"] = it }
            startByte?.let { input["StartByte"] = "$it" }
            // Each call generates a new random UUID string for the request.
            k1.v_2.c(context).enqueue(r1.p_2(UUID.randomUUID().toString(), TaskWorker::class.java.name, input, setOf(task.taskId), j1.e_2(request), false))
        }

        /**
         * Read fresh from preferences on every call.
         */
        fun tasks(context: Context) = TaskUtils.storedTasks(Prefs.of(context))

        /**
         * distinctBy keeps the first occurrence, so a stored task wins over a queued one with the
         * same taskId.
         */
        fun tasksAndWaiting(context: Context) = (tasks(context).values + (holdingQueue?.enqueuedTasks?.map { it.task } ?: listOf())).distinctBy { it.taskId }

        /**
         * Read, change and write happen under the write lock, so two concurrent edits cannot drop
         * each other's change.
         */
        fun editTasks(prefs: SharedPreferences, change: (MutableMap<String, DownloadTask>) -> Unit) = prefsLock.write {
            val map = TaskUtils.storedTasks(prefs).toMutableMap()
            change(map)
            prefs.edit().putString(KEY_TASK_MAP, Json.encodeToString(TaskUtils.taskMapSerializer, map)).apply()
        }

        /** Waiting tasks leave the holding queue, running work stops; each posts canceled. */
        suspend fun cancelTasksWithIds(context: Context, taskIds: List<String>): Boolean {
            // Stored tasks are read once. An id that is not stored still leaves the queue and has
            // its work cancelled, but posts no status.
            val tasks = tasks(context)
            for (taskId in taskIds) {
                holdingQueue?.remove(taskId)
                stoppedTaskIds.add(taskId)
                k1.v_2.c(context).cancelAllWorkByTag(taskId)
                val task = tasks[taskId] ?: continue
                Notifications.show(context, task, TaskStatus.canceled)
                // Canceled is final, so this also removes the task from the task map.
                HttpResponseResult.processStatusUpdate(task, TaskStatus.canceled, prefs = Prefs.of(context))
            }
            // Replies true whatever was found.
            return true
        }
    }
}
