package downloader

import example.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StopTest {
    private val server = TestServer(delayMs = 50)
    private val host = Host()

    private fun enqueue(id: String, group: String = "default") =
        host.call("enqueue", listOf("""{"taskId":"$id","url":"${server.url}/file","filename":"$id","group":"$group"}"""))

    private fun last(id: String) = host.posts.lastOrNull { it.second == id && it.first == "statusUpdate" }?.third?.get(0)

    private fun running(id: String) = host.waitUntil { host.posts.any { it.first == "progressUpdate" && it.second == id } }

    @Test
    fun cancelKillAndReset() {
        enqueue("c"); enqueue("k"); enqueue("r1", "g"); enqueue("r2", "g")
        assertTrue(running("c") && running("k"))
        assertEquals(true, host.call("cancelTasksWithIds", listOf("c")))
        host.call("killTaskWithId", "k")
        assertEquals(2, host.call("reset", "g"))
        assertTrue(host.waitForTasks())
        assertEquals(5, last("c"))
        assertEquals(1, last("k"))
        assertEquals(listOf(5, 5), listOf(last("r1"), last("r2")))
    }

    @Test
    fun pauseAndResume() {
        enqueue("p")
        assertTrue(running("p"))
        assertEquals(true, host.call("pause", "p"))
        assertTrue(host.waitForTasks())
        assertEquals(7, last("p"))
        enqueue("q", "h")
        assertTrue(running("q") && host.call("pauseAll", "h") == true && host.waitForTasks())
        assertEquals(7, last("q"))
        val data = host.resumeData.getValue("p")
        server.delayMs = 0
        host.call("enqueue", listOf(data[0], null) + data.drop(1))
        assertTrue(host.waitForTasks())
        assertEquals(2, last("p"))
        assertArrayEquals(server.data, java.io.File(host.context.filesDir, "p").readBytes())
    }
}
