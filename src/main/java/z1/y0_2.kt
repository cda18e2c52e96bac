package z1

import android.content.Context
import downloader.DownloadTask
import downloader.DownloaderState
import kotlinx.coroutines.delay

/** A task to re-enqueue with its new Wi-Fi requirement. */
class y0_2(val context: Context, val task: DownloadTask) {
    /** Stops its work without a status post, then enqueues it again after [delayMs]. */
    suspend fun a(delayMs: Long) {
        DownloaderState.stoppedTaskIds.add(task.taskId)
        k1.v_2.c(context).cancelAllWorkByTag(task.taskId)
        delay(delayMs)
        DownloaderState.stoppedTaskIds.remove(task.taskId)
        DownloaderState.enqueueWork(context, task)
    }
}
