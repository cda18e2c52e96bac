// Stand-in (androidx.window): removes a layout consumer as its flow closes.
package d1

class j_2(val tracker: b_2, val consumer: v.a_2) : () -> Unit {
    override fun invoke() = (tracker.h as e1.a_2).removeConsumer(consumer)
}
