package e5

import downloader.*
import io.flutter.plugin.common.MethodCall

/** enqueue [task, notification config, resume data, start byte]: stored, then queued or handed to WorkManager. */
class g_2(unused: Any?, val call: MethodCall, val state: DownloaderState) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? {
        val args = call.arguments as List<*>
        val task = z1.m0_2.a.task(args[0])
        val context = state.applicationContext
        (args.getOrNull(1) as String?)?.let { DownloaderState.notificationConfigs[task.taskId] = it }
        DownloaderState.editTasks(a.a_2.F(context)) { it[task.taskId] = task }
        DownloaderState.stoppedTaskIds.remove(task.taskId)
        val queue = DownloaderState.holdingQueue
        if (queue != null) queue.l.send(task)
        else DownloaderState.enqueueWork(context, task, args.getOrNull(2) as String?, (args.getOrNull(3) as Number?)?.toLong())
        return true
    }
}
