/*
 * Runs a local HTTP server on a free port for download tests: each accepted connection gets a
 * daemon thread that reads the request head, sends all or a range of the fixed bytes at /file, or
 * a 404, then closes.
 */
package downloader

import java.net.ServerSocket
import kotlin.concurrent.thread

/** Serves [data] at /file, with Range and its length unless told not to, in 8 KB pieces [delayMs] apart; other paths 404. */
class TestServer(var delayMs: Long = 0L, val ranges: Boolean = true, val length: Boolean = true) {
    val data = ByteArray(300_000) { (it * 31 % 251).toByte() }
    private val socket = ServerSocket(0)
    val url = "http://127.0.0.1:${socket.localPort}"
    @Volatile var requests = 0

    init {
        thread(isDaemon = true) { while (true) socket.accept().let { thread(isDaemon = true) { it.use { runCatching { serve(it) } } } } }
    }

    private fun serve(client: java.net.Socket) {
        requests++
        val head = client.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.toList()
        val out = client.getOutputStream()
        if (!head[0].contains("/file ")) return out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
        // With ranges off, the header is ignored and the whole body goes out with 200; an open end
        // such as bytes=1000- runs to byte 299999, giving Content-Length 299000.
        val range = head.firstNotNullOfOrNull { Regex("""Range: bytes=(\d+)-(\d*)""").find(it) }?.groupValues?.takeIf { ranges }
        val from = range?.get(1)?.toInt() ?: 0
        val to = range?.get(2)?.toIntOrNull() ?: (data.size - 1)
        val headers = listOfNotNull(if (range != null) "206 Partial" else "200 OK", "Accept-Ranges: bytes".takeIf { ranges },
            "Content-Length: ${to - from + 1}".takeIf { length }, "Content-Disposition: attachment; filename=\"served.bin\"")
        out.write(("HTTP/1.1 " + headers.joinToString("\r\n") + "\r\nConnection: close\r\n\r\n").toByteArray())
        // A full body goes out as 36 pieces of 8192 bytes and one of 5088, with delayMs after each
        // piece.
        for (i in from..to step 8192) {
            out.write(data, i, minOf(8192, to + 1 - i))
            Thread.sleep(delayMs)
        }
    }
}
