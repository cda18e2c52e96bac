// Stand-in (concurrent-futures): the completer.
package l

import java.util.concurrent.CompletableFuture

// a tag, b holds the future, c runs on cancel, d a result offered
class i_2(var a: Any?) {
    class Holder(val h: CompletableFuture<Any?>)

    var b: Holder? = Holder(CompletableFuture<Any?>().apply { whenComplete { _, _ -> if (isCancelled) c?.invoke() } })
    var c: (() -> Unit)? = null
    var d = false

    fun a(value: Any?) = done(b?.h?.complete(value))

    fun b(e: Throwable) = done(b?.h?.completeExceptionally(e))

    fun done(taken: Boolean?) = (taken == true).also {
        d = true
        if (it) {
            a = null
            b = null
            c = null
        }
    }
}
