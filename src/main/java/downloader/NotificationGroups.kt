package downloader

/** Notification groups by name. */
object NotificationGroups {
    val groups = java.util.concurrent.ConcurrentHashMap<String, NotificationGroup>()
}

/** A notification group: its tasks with their last status. */
class NotificationGroup {
    val statuses = java.util.concurrent.ConcurrentHashMap<DownloadTask, TaskStatus>()

    /** How many ended. */
    fun endedCount() = statuses.values.count { it.isFinal }
}
