// Stand-in (androidx.window): a consumer sending each layout into a flow's producer (variant 0).
package d1

import kotlinx.coroutines.channels.ProducerScope

class i_2(@JvmField val variant: Int, @JvmField val producer: ProducerScope<Any?>) : v.a_2 {
    override fun accept(value: Any?) {
        producer.trySend(value)
    }
}
