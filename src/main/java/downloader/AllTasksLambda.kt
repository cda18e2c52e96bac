package downloader

import io.flutter.plugin.common.MethodCall
import kotlinx.serialization.json.Json

// Suspend blocks selected by variant: 0 the stored tasks as JSON (allTasks), 1 WorkManager's
// foreground start of an expedited worker.
class AllTasksLambda private constructor(val variant: Int, val first: Any?, val second: Any?, val third: Any?) : suspend (Any?) -> Any? {
    constructor(call: Any?, state: Any?) : this(0, call, state, null)

    constructor(worker: Any?, workSpec: Any?, foregroundUpdater: Any?, context: Any?, variant: Int) :
        this(variant, worker, workSpec, foregroundUpdater)

    override suspend fun invoke(p1: Any?): Any? = when (variant) {
        // The tasks of a group (null: all), stored or waiting in the holding queue
        0 -> DownloaderState.tasksAndWaiting((second as DownloaderState).applicationContext)
            .filter { (first as MethodCall).arguments in listOf(null, it.group) }.map { Json.encodeToString(DownloadTask.serializer(), it) }
        // Variant 1 (WorkManager): an expedited worker's foreground info goes to the updater
        else -> (first as j1.v_2).foregroundInfo()?.let { (third as s1.o_2).show(it.first, it.second) }
            ?: error("Expedited worker ${(second as r1.p_2).c} gave no foreground info")
    }
}
