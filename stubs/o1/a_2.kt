// Stand-in (WorkManager): a tracker's listener that sends each new state into a controller's flow.
package o1

import kotlinx.coroutines.channels.ProducerScope

class a_2(private val controller: b_2, private val scope: ProducerScope<Any?>) {
    fun onChanged(state: Any?) {
        scope.trySend(if (controller.d(state)) n1.b_2(controller.c()) else n1.a_2.a)
    }
}
