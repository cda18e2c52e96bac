package downloader

import android.app.Notification

/** Notifications of running and ended tasks. */
object Notifications {
    suspend fun update(worker: TaskWorker, task: DownloadTask, status: TaskStatus) {
        if (DownloaderState.notificationConfigs[task.taskId] == null) return
        TODO("J12")
    }

    fun foreground(worker: TaskWorker): Pair<Int, Notification>? = TODO("J8")
}
