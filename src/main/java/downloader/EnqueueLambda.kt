/*
 * Runs one enqueue call; EnqueueAllLambda reuses it for each argument list. Every argument after
 * the task is optional and may be null.
 */
package downloader

import io.flutter.plugin.common.MethodCall

/** enqueue [task, notification config, resume data, start byte]: stored, then queued or handed to WorkManager. */
class EnqueueLambda(val call: MethodCall, val state: DownloaderState) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? {
        val args = call.arguments as List<*>
        val task = TaskFiles.task(args[0])
        val context = state.applicationContext
        (args.getOrNull(1) as String?)?.let { DownloaderState.notificationConfigs[task.taskId] = it }
        DownloaderState.editTasks(Prefs.of(context)) { it[task.taskId] = task }
        // A task enqueued again after a cancel is no longer treated as stopped.
        DownloaderState.stoppedTaskIds.remove(task.taskId)
        val queue = DownloaderState.holdingQueue
        if (queue != null) queue.incoming.send(task)
        else DownloaderState.enqueueWork(context, task, args.getOrNull(2) as String?, (args.getOrNull(3) as Number?)?.toLong())
        return true
    }
}
