// Stand-in (androidx.window): the window layout tracker.
package d1

import android.app.Activity
import downloader.MethodCallSuspendLambda
import downloader.TaskCoroutine
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.callbackFlow

class b_2(@JvmField val h: Any? = e1.a_2()) {
    // The activity's layouts while collected (M2).
    fun windowLayoutInfo(activity: Activity) =
        callbackFlow(MethodCallSuspendLambda(this, activity, 2) as suspend ProducerScope<Any?>.() -> Unit)

    // Hands each layout to consumer until the job is cancelled (T4).
    fun addWindowLayoutInfoListener(activity: Activity, consumer: v.a_2) =
        CoroutineScope(Dispatchers.Unconfined).launch { TaskCoroutine(windowLayoutInfo(activity), consumer, 4).invoke(null) }
}
