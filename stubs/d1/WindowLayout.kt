// Stand-in (androidx.window): the window layout tracker.
package d1

import android.app.Activity
import kotlinx.coroutines.*

class b_2(val h: Any? = e1.a_2()) {
    fun windowLayoutInfo(activity: Activity) =
        kotlinx.coroutines.flow.callbackFlow<Any?> { downloader.MethodCallSuspendLambda(this@b_2, activity, 2).invoke(this) }

    fun addWindowLayoutInfoListener(activity: Activity, consumer: v.a_2) = CoroutineScope(Dispatchers.Unconfined).launch {
        downloader.TaskCoroutine(windowLayoutInfo(activity), consumer, 4).invoke(null)
    }
}

class i_2(variant: Int, val producer: kotlinx.coroutines.channels.ProducerScope<Any?>) : v.a_2 {
    override fun accept(value: Any?) { producer.trySend(value) }
}

class j_2(val tracker: b_2, val consumer: v.a_2) : () -> Unit {
    override fun invoke() { (tracker.h as e1.a_2).consumers.remove(consumer) }
}
