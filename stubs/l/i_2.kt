// Stand-in (concurrent-futures): the completer of one future.
package l

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture

// a tag, b the future's holder, c runs when the future is cancelled, d a result was offered
class i_2(@JvmField var a: Any?) {
    class Holder(@JvmField val h: CompletableFuture<Any?>)

    @JvmField var b: Holder? = Holder(CompletableFuture<Any?>().apply { whenComplete { _, e -> if (e is CancellationException) c?.invoke() } })
    @JvmField var c: (() -> Unit)? = null
    @JvmField var d = false

    fun a(value: Any?) = settle { it.complete(value) }

    fun b(e: Throwable) = settle { it.completeExceptionally(e) }

    // Once the future takes the result, the fields are dropped
    private fun settle(offer: (CompletableFuture<Any?>) -> Boolean): Boolean {
        d = true
        val taken = b?.h?.let(offer) == true
        if (taken) { a = null; b = null; c = null }
        return taken
    }
}
