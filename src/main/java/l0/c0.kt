package l0

// Suspend blocks selected by variant: 0 the stored tasks as JSON (allTasks), 1 WorkManager's
// foreground start of an expedited worker (M5).
class c0 private constructor(
    @JvmField val variant: Int,
    @JvmField val a: Any?,
    @JvmField val b: Any?,
    @JvmField val c: Any?,
    @JvmField val d: Any?,
) : suspend (Any?) -> Any? {
    constructor(unused: Any?, call: Any?, state: Any?) : this(0, call, state, null, null)

    constructor(worker: Any?, workSpec: Any?, foregroundUpdater: Any?, context: Any?, unused: Any?, variant: Int) :
        this(variant, worker, workSpec, foregroundUpdater, context)

    override suspend fun invoke(p1: Any?): Any? = when (variant) {
        0 -> {
            // The argument names a group; null means all groups
            val group = (a as io.flutter.plugin.common.MethodCall).arguments as String?
            val state = b as downloader.DownloaderState
            val tasks = downloader.DownloaderState.tasks(state.applicationContext).values +
                (downloader.DownloaderState.holdingQueue?.enqueuedTasks?.map { it.task } ?: emptyList())
            tasks.filter { group == null || it.group == group }.distinctBy { it.taskId }
                .map { kotlinx.serialization.json.Json.encodeToString(downloader.DownloadTask.serializer(), it) }
        }
        // Variant 1 (WorkManager): an expedited worker's foreground info goes to the updater
        else -> {
            val (id, notification) = (a as j1.v_2).foregroundInfo()
                ?: error("Expedited worker ${(b as r1.p_2).c} gave no foreground info")
            (c as s1.o_2).show(id, notification)
        }
    }
}
