// Stand-in (androidx.window): a consumer of values, like java.util.function.Consumer.
package v

fun interface a_2 {
    fun accept(value: Any?)
}
