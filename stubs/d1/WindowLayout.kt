// Stand-in (androidx.window): the window layout tracker.
package d1

import downloader.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.callbackFlow

class b_2(val h: Any? = e1.a_2()) {
    fun addWindowLayoutInfoListener(activity: android.app.Activity, consumer: v.a_2) = CoroutineScope(Dispatchers.Unconfined).launch {
        TaskCoroutine(callbackFlow<Any?> { MethodCallSuspendLambda(this@b_2, activity, 2).invoke(this) }, consumer, 4).invoke(null)
    }
}

class i_2(variant: Int, producer: ProducerScope<Any?>) : v.a_2 by v.a_2({ producer.trySend(it) })

class j_2(tracker: b_2, consumer: v.a_2) : () -> Unit by { (tracker.h as e1.a_2).consumers.remove(consumer) }
