package z1

import downloader.DownloaderState

/** Sends each task whose Wi-Fi requirement changed to be re-enqueued (variant 2), then null. */
class m4(val variant: Int, unused: Any?) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? {
        val context = n4_2.context
        val setting = DownloaderState.prefs(context).getLong(n4_2.KEY_REQUIRE_WIFI, 0L)
        val held = k1.v_2.c(context).unfinished()
        for (task in DownloaderState.tasks(context).values) {
            val spec = held.firstOrNull { task.taskId in it.tags } ?: continue
            val wifi = setting == 1L || (setting == 0L && task.requiresWiFi)
            if (wifi != (spec.j.a() != null)) n4_2.c.send(y0_2(context, task))
        }
        n4_2.c.send(null)
        return Unit
    }
}
