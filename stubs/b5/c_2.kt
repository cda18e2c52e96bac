// Stand-in (WorkManager): a network flow's callback: a state cancels the 1 s fallback and is sent.
package b5

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope

class c_2(variant: Int, private val job: Job, private val producer: ProducerScope<Any?>) {
    fun h(state: Any?) {
        job.cancel()
        producer.trySend(state)
    }
}
