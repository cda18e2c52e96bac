package z1

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

/** requireWiFi: changes of the setting (T24) and the tasks they re-enqueue (T25). */
object n4_2 {
    /** 0 as set by each task, 1 for all tasks, 2 for no tasks. */
    const val KEY_REQUIRE_WIFI = "requireWiFi"

    @JvmField val a_3 = CoroutineScope(Dispatchers.Default + SupervisorJob())
    @JvmField val b = Channel<l2_2>(Channel.UNLIMITED)
    /** Tasks to re-enqueue; null ends a batch and frees [d]. */
    @JvmField val c = Channel<y0_2?>(Channel.UNLIMITED)
    @JvmField val d = Mutex()
    lateinit var context: Context
}
