// Stand-in (androidx.window): a backend giving window bounds.
package e1

class a_2 {
    data class Layout(val bounds: android.graphics.Rect, val displayFeatures: List<Any> = emptyList())

    val consumers = java.util.concurrent.CopyOnWriteArraySet<v.a_2>()

    fun b(activity: android.app.Activity, executor: java.util.concurrent.Executor, consumer: v.a_2) {
        consumers.add(consumer)
        /**
         * No display features are reported here; androidx.window reports features such as folds.
         */
        executor.execute { consumer.accept(Layout(activity.windowManager.currentWindowMetrics.bounds)) }
    }
}
