// Stand-in (WorkManager): a tracker's listener feeding a controller's flow.
package o1

class a_2(val controller: b_2, val scope: kotlinx.coroutines.channels.ProducerScope<Any?>) {
    fun onChanged(state: Any?) = scope.trySend(if (controller.d(state)) n1.b_2(controller.c()) else n1.a_2.a)
}
