package z1

import downloader.*

/** Notification groups by name. */
object a2_2 {
    val b = java.util.concurrent.ConcurrentHashMap<String, b1>()
}

/** A notification group: its tasks with their last status. */
class b1 {
    val c = java.util.concurrent.ConcurrentHashMap<DownloadTask, TaskStatus>()

    /** How many ended. */
    fun b() = c.values.count { it.isFinal }
}
