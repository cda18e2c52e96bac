// Stand-in (androidx.window): a backend reporting an activity's window bounds and no folding features.
package e1

import android.app.Activity
import android.graphics.Rect
import java.util.concurrent.Executor

class a_2 {
    data class Layout(val bounds: Rect, val displayFeatures: List<Any> = emptyList())

    val consumers = mutableSetOf<v.a_2>()

    // Registers consumer and reports the current layout to it.
    fun b(activity: Activity, executor: Executor, consumer: v.a_2) {
        synchronized(consumers) { consumers.add(consumer) }
        val layout = Layout(activity.windowManager.currentWindowMetrics.bounds)
        executor.execute { consumer.accept(layout) }
    }

    fun removeConsumer(consumer: v.a_2) {
        synchronized(consumers) { consumers.remove(consumer) }
    }
}
