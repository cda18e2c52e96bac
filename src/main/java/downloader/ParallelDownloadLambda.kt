package downloader

import io.flutter.plugin.common.MethodCall

/** Parallel-download blocks: 4 hands a chunk's progress to its parent, 6 cancels the chunks of a stopped parent. */
class ParallelDownloadLambda(val first: Any?, val variant: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? {
        if (variant == 4) {
            // Arguments: parent taskId, chunk taskId, progress
            val args = (first as MethodCall).arguments as List<*>
            DownloaderState.parallelDownloads[args[0] as String]
                ?.chunkProgressUpdate(args[1] as String, (args[2] as Number).toDouble())
            return null
        }
        val runner = first as HttpResponseResult
        DownloaderState.cancelTasksWithIds(runner.taskRunner.applicationContext, runner.chunks.map { it.task.taskId })
        return Unit
    }
}
