package z1

import downloader.DownloadTask
import downloader.TaskStatus

/** A notification group: its tasks and each one's last status. */
class b1 {
    @JvmField val c = java.util.concurrent.ConcurrentHashMap<DownloadTask, TaskStatus>()

    /** How many of the group's tasks have ended. */
    fun b(): Int = c.values.count { it.isFinal }
}
