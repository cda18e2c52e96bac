package downloader

import java.net.URL
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.*

/** The holding queue: tasks wait until they fit the limits on tasks running at once (in all, per host, per group). */
class HoldingQueue(private val context: android.content.Context, private val limits: List<Int>) {
    class Item(val task: DownloadTask, val host: String = URL(task.url).host)

    /** Tasks coming in, each admitted in turn. */
    val incoming = Channel<DownloadTask>(Channel.UNLIMITED)
    val stateMutex = Mutex()
    val enqueuedTasks = mutableListOf<Item>()
    private val running = mutableListOf<Item>()

    init {
        CoroutineScope(Dispatchers.Default).launch { TaskCoroutine(this@HoldingQueue, 15).invoke(this) }
    }

    /** A task ended: the next that fits starts. */
    suspend fun taskEnded(task: DownloadTask) {
        stateMutex.withLock { running.removeAll { it.task.taskId == task.taskId } }
        advance()
    }

    suspend fun remove(taskId: String) = stateMutex.withLock { enqueuedTasks.removeAll { it.task.taskId == taskId } }

    // Starts waiting tasks in order while the limits allow
    private suspend fun advance() = stateMutex.withLock {
        for (item in enqueuedTasks.toList()) {
            if (running.size >= limits[0]) break
            if (running.count { it.host == item.host } >= limits[1] || running.count { it.task.group == item.task.group } >= limits[2]) continue
            enqueuedTasks.remove(item)
            running.add(item)
            DownloaderState.enqueueWork(context, item.task)
        }
    }

    companion object {
        suspend fun admit(queue: HoldingQueue, task: DownloadTask) {
            queue.stateMutex.withLock { queue.enqueuedTasks.add(Item(task)) }
            queue.advance()
        }
    }
}
