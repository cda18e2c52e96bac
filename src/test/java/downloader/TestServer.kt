package downloader

import java.net.ServerSocket
import kotlin.concurrent.thread

/** A local server: /file serves [data] (with Range and its length, unless told not to) in 8 KB pieces [delayMs] apart; other paths 404. */
class TestServer(var delayMs: Long = 0L, val ranges: Boolean = true, val length: Boolean = true) {
    val data = ByteArray(300_000) { (it * 31 % 251).toByte() }
    private val socket = ServerSocket(0)
    val url = "http://127.0.0.1:${socket.localPort}"
    @Volatile var requests = 0

    init {
        thread(isDaemon = true) {
            while (true) socket.accept().let { thread(isDaemon = true) { it.use { runCatching { serve(it) } } } }
        }
    }

    private fun serve(client: java.net.Socket) {
        requests++
        val head = client.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.toList()
        val out = client.getOutputStream()
        if (head[0].split(" ")[1].substringAfterLast('/') != "file") return out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
        val range = head.firstNotNullOfOrNull { Regex("""Range: bytes=(\d+)-(\d*)""").find(it) }?.takeIf { ranges }
        val from = range?.groupValues?.get(1)?.toInt() ?: 0
        val to = range?.groupValues?.get(2)?.toIntOrNull() ?: (data.size - 1)
        out.write(("HTTP/1.1 ${if (range != null) "206 Partial Content" else "200 OK"}\r\nConnection: close\r\n" +
            (if (ranges) "Accept-Ranges: bytes\r\n" else "") + (if (length) "Content-Length: ${to - from + 1}\r\n" else "") +
            "Content-Disposition: attachment; filename=\"served.bin\"\r\n\r\n").toByteArray())
        for (i in from..to step 8192) {
            out.write(data, i, minOf(8192, to + 1 - i))
            out.flush()
            Thread.sleep(delayMs)
        }
    }
}
