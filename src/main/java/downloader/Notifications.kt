/*
 * Builds and posts Android notifications for download tasks from the per-task JSON config in
 * DownloaderState.notificationConfigs, and turns taps on them into posts. update records the
 * status and calls show. show decodes the config and, when groupNotificationId is set, merges the
 * task into its named group. It then picks the text for the resulting status and notifies under an
 * id hashed from the group name or the taskId. The same id keys the tap and cancel PendingIntents,
 * so a later call for that task or group replaces them. attach must receive the activity binding
 * so launch and new intents reach tap.
 */
package downloader

import android.app.*
import android.app.PendingIntent.*
import android.content.*
import downloader.TaskStatus.*
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*
import kotlinx.serialization.*
import kotlinx.serialization.json.Json

/** A status without text shows no notification. */
@Serializable
class NotificationConfig(
    val running: Text? = null, val complete: Text? = null, val error: Text? = null, val paused: Text? = null,
    val progressBar: Boolean = false, val groupNotificationId: String = "",
) {
    @Serializable
    class Text(val title: String, val body: String = "")
}

object Notifications {
    // Channel id and the extra of a notification's intents
    const val KEY = "downloader"
    val statuses = java.util.concurrent.ConcurrentHashMap<String, TaskStatus>()

    fun update(worker: TaskWorker, task: DownloadTask, status: TaskStatus) {
        statuses[task.taskId] = status
        show(worker.applicationContext, task, status)
    }

    fun show(context: Context, task: DownloadTask, taskStatus: TaskStatus): Pair<Int, Notification>? {
        val config = Json.decodeFromString<NotificationConfig>(DownloaderState.notificationConfigs[task.taskId] ?: return null)
        val name = config.groupNotificationId
        // A group shares one id, for example "g".hashCode() for every task in group "g"; without a
        // group each task gets its own taskId's hash.
        val id = name.ifEmpty { task.taskId }.hashCode()
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val builder = Notification.Builder(context, KEY)
        var status = taskStatus
        var tasks = listOf(task)
        var done = ((DownloaderState.lastProgress[task.taskId] ?: 0.0) * 100).toInt()
        var total = 100
        if (name != "") NotificationGroups.groups.getOrPut(name) { NotificationGroup() }.run {
            // Drops an entry for this taskId held under an older DownloadTask object, so each task
            // is counted once.
            statuses.keys.removeIf { it.taskId == task.taskId }
            statuses[task] = status
            done = endedCount()
            total = statuses.size
            // A group runs until all its tasks ended, then shows their common end, else error
            if (statuses.values.toSet().size > 1) status = if (done < total) running else failed
            // Only the unfinished members go into the cancel action.
            tasks = statuses.filterValues { !it.isFinal }.keys.toList()
            builder.setSubText("$done of $total")
            // Once every member ended, TaskCoroutine variant 16 gets this group and its name.
            if (done == total) CoroutineScope(Dispatchers.Default).launch { TaskCoroutine(Ref.ObjectRef<Any>().also { it.element = this@run }, name, 16).invoke(this) }
        }
        // Indexed by ordinal, so ordinals 3 and 4 share the error text and ordinals 0, 5 and 6
        // have none. A status without text cancels the notification and returns null.
        val text = with(config) { listOf(null, running, complete, error, error, null, null, paused) }[status.ordinal] ?: return manager.cancel(id).let { null }
        // The channel must exist before notify; registering the same id again keeps a single
        // channel.
        manager.createNotificationChannel(NotificationChannel(KEY, "Downloads", NotificationManager.IMPORTANCE_LOW))
        val tap = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent().setPackage(context.packageName)
        // The tap carries the status ordinal as "type", which tap reads back.
        tap.putExtra(KEY, task.taskId).putExtra("type", status.ordinal)
        val cancel = Intent(context, NotificationReceiver::class.java).putExtra(KEY, Json.encodeToString(tasks))
        builder.setContentTitle(text.title).setContentText(text.body).setContentIntent(getActivity(context, id, tap, FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE))
            .setSmallIcon(if (status == running) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_download_done)
        // For a group the bar counts ended tasks out of all tasks; for one task it is the
        // percentage from lastProgress.
        if (config.progressBar && status == running) builder.setProgress(total, done, false)
        // A finished status offers no cancel action.
        if (!status.isFinal) builder.addAction(0, "Cancel", getBroadcast(context, id, cancel, FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE))
        return (id to builder.build()).also { manager.notify(id, it.second) }
    }

    fun attach(state: DownloaderState, binding: io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding) {
        binding.addOnNewIntentListener { tap(state, it) }
        tap(state, binding.activity.intent)
    }

    // A tap's intent posts notificationTap once, with its taskId and type
    private fun tap(state: DownloaderState, intent: Intent?): Boolean {
        val taskId = intent?.getStringExtra(KEY) ?: return false
        // Removing the extra keeps the same activity intent from posting a second tap when it is
        // seen again.
        intent.removeExtra(KEY)
        state.defaultScope.launch(Dispatchers.Main) { MethodCallSuspendLambda(state, taskId, intent.getIntExtra("type", 0), CompletableDeferred<Boolean>()).invoke(this) }
        return true
    }
}
