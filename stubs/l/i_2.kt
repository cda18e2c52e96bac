// Stand-in (concurrent-futures): the completer (a tag, b the future's holder, c run on cancel, d set once offered).
package l

import java.util.concurrent.CompletableFuture

class i_2(var a: Any?) {
    class Holder(val h: CompletableFuture<Any?>)

    var b: Holder? = Holder(CompletableFuture<Any?>().apply { whenComplete { _, _ -> if (isCancelled) c?.invoke() } })
    var c: (() -> Unit)? = null
    var d = false

    fun a(value: Any?) = done(b?.h?.complete(value))
    fun b(e: Throwable) = done(b?.h?.completeExceptionally(e))

    fun done(taken: Boolean?) {
        d = true
        if (taken == true) { a = null; b = null; c = null }
    }
}
