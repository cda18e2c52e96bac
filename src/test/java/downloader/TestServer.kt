package downloader

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/** A local server: /file serves [data], honouring Range, in 8 KB pieces [delayMs] apart; other paths 404. */
class TestServer(var delayMs: Long = 0L, val ranges: Boolean = true) {
    val data = ByteArray(300_000) { (it * 31 % 251).toByte() }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"
    @Volatile var requests = 0

    init {
        server.createContext("/") { exchange ->
            requests++
            if (exchange.requestURI.path != "/file") {
                exchange.sendResponseHeaders(404, -1)
                return@createContext exchange.close()
            }
            val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("""bytes=(\d+)-(\d*)""").find(it) }
                ?.takeIf { ranges }
            val from = range?.groupValues?.get(1)?.toInt() ?: 0
            val to = range?.groupValues?.get(2)?.toIntOrNull() ?: (data.size - 1)
            if (ranges) exchange.responseHeaders.add("Accept-Ranges", "bytes")
            exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"served.bin\"")
            exchange.sendResponseHeaders(if (range != null) 206 else 200, (to - from + 1).toLong())
            exchange.responseBody.use {
                for (i in from..to step 8192) {
                    it.write(data, i, minOf(8192, to + 1 - i))
                    it.flush()
                    Thread.sleep(delayMs)
                }
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }
}
