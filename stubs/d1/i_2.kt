// Stand-in (androidx.window): a consumer sending each layout into a flow's producer (variant 0 only).
package d1

import kotlinx.coroutines.channels.ProducerScope

class i_2(variant: Int, val producer: ProducerScope<Any?>) : v.a_2 {
    override fun accept(value: Any?) {
        producer.trySend(value)
    }
}
