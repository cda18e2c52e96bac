// Stand-in (WorkManager): a network flow's callback.
package b5

class c_2(variant: Int, val job: kotlinx.coroutines.Job, val producer: kotlinx.coroutines.channels.ProducerScope<Any?>) {
    fun h(state: Any?) {
        job.cancel()
        producer.trySend(state)
    }
}
