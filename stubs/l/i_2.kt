// Stand-in (concurrent-futures): the completer of one future.
package l

import java.util.concurrent.CompletableFuture

// a tag, b holds the future, c runs when it is cancelled, d a result was offered
class i_2(@JvmField var a: Any?) {
    class Holder(@JvmField val h: CompletableFuture<Any?>)

    @JvmField var b: Holder? = Holder(CompletableFuture<Any?>().apply { whenComplete { _, _ -> if (isCancelled) c?.invoke() } })
    @JvmField var c: (() -> Unit)? = null
    @JvmField var d = false

    fun a(value: Any?) = done(b?.h?.complete(value))

    fun b(e: Throwable) = done(b?.h?.completeExceptionally(e))

    // Once the future takes the result, the fields are dropped
    private fun done(taken: Boolean?) = (taken == true).also { d = true; if (it) { a = null; b = null; c = null } }
}
