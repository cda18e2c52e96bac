package downloader

import android.content.*
import kotlinx.coroutines.*

/** A notification's cancel action: cancels its task, or its group's tasks. */
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val result = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            MethodCallSuspendLambda(context, TaskBatch(intent.getStringExtra(Notifications.KEY)!!), result, 13).invoke(this)
        }
    }
}
