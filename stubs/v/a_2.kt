// Stand-in (androidx.window): a consumer.
package v

fun interface a_2 { fun accept(value: Any?) }
