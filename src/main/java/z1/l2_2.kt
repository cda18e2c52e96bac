package z1

import android.content.Context
import downloader.DownloaderState

/** One change of the requireWiFi setting; re-enqueues running tasks when asked to. */
class l2_2(val context: Context, val setting: Int, val rescheduleRunningTasks: Boolean) {
    /** Keeps the setting; true when tasks must be re-enqueued. */
    fun a(): Boolean {
        val prefs = DownloaderState.prefs(context)
        val old = prefs.getLong(n4_2.KEY_REQUIRE_WIFI, 0L).toInt()
        prefs.edit().putLong(n4_2.KEY_REQUIRE_WIFI, setting.toLong()).apply()
        n4_2.context = context
        return rescheduleRunningTasks && old != setting
    }
}
