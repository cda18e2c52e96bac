package downloader

import example.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ParallelTest {
    private val host = Host()

    private fun download(server: TestServer, id: String, extra: String): List<Any?> {
        host.call("enqueue", listOf("""{"taskId":"$id","url":"${server.url}/file","filename":"$id",$extra}"""))
        assertTrue(host.waitForTasks())
        return host.posts.last { it.second == id && it.first == "statusUpdate" }.third
    }

    @Test
    fun chunksAndUrlsAreJoined() {
        val server = TestServer()
        assertEquals(2, download(server, "c", "\"chunks\":3")[0])
        assertEquals(2, download(server, "u", "\"urls\":[\"${server.url}/file\",\"${server.url}/file\"]")[0])
        assertEquals(5, host.posts.count { it.first == "enqueueChild" })
        for (id in listOf("c", "u")) assertArrayEquals(server.data, File(host.context.filesDir, id).readBytes())
    }

    @Test
    fun serversThatCannotChunk() {
        assertTrue(download(TestServer(ranges = false), "r", "\"chunks\":2")[1].toString().contains("does not accept ranges"))
        assertTrue(download(TestServer(length = false), "l", "\"chunks\":2")[1].toString().contains("content length"))
    }
}
