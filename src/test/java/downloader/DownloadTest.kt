package downloader

import example.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val server = TestServer()
    private val host = Host()

    private fun task(id: String, path: String = "/file") = """{"taskId":"$id","url":"${server.url}$path","filename":"$id.bin"}"""

    private fun statuses(id: String) = host.posts.filter { it.first == "statusUpdate" && it.second == id }.map { it.third[0] }

    @Test
    fun enqueueDownloadsTheFileAndPostsUpdates() {
        assertEquals(true, host.call("enqueue", listOf(task("t1"))))
        assertEquals(true, host.call("enqueue", listOf(task("t2", "/missing"))))
        assertTrue(host.waitForTasks())
        assertEquals(listOf(1, 2), statuses("t1"))
        assertTrue(host.posts.any { it.first == "progressUpdate" && it.second == "t1" })
        assertArrayEquals(server.data, java.io.File(host.context.filesDir, "t1.bin").readBytes())
        val notFound = host.posts.last { it.second == "t2" }.third
        assertEquals(listOf(3, 404), listOf(notFound[0], notFound[4]))
    }

    @Test
    fun enqueueAllAndStoredTasks() {
        server.delayMs = 20
        assertEquals(listOf(true, true), host.call("enqueueAll", listOf(listOf(task("a")), listOf(task("b")))))
        assertEquals(2, (host.call("allTasks", null) as List<*>).size)
        assertTrue((host.call("taskForId", "b") as String).contains(""""taskId":"b""""))
        assertNull(host.call("taskForId", "c"))
        assertTrue(host.waitForTasks())
        assertEquals(listOf(1, 2), statuses("a"))
        assertEquals(listOf(1, 2), statuses("b"))
    }

    @Test
    fun failedPostsAreKeptUntilPopped() {
        host.call("forceFailPostOnBackgroundChannel", true)
        try {
            host.call("enqueue", listOf(task("f")))
            assertTrue(host.waitForTasks())
        } finally {
            host.call("forceFailPostOnBackgroundChannel", false)
        }
        assertTrue(host.posts.isEmpty())
        assertTrue((host.call("popStatusUpdates") as String).contains("\"f\":"))
        assertTrue((host.call("popProgressUpdates") as String).contains("\"f\":"))
        assertEquals("{}", host.call("popStatusUpdates"))
    }

    @Test
    fun cleanUpAfterTasksEnd() {
        host.call("enqueue", listOf(task("c1")))
        assertTrue(host.waitForTasks())
        // Per-task state goes 2 s after the last update
        assertTrue(host.waitUntil(5000) { !DownloaderState.lastProgress.containsKey("c1") })
        // With no work left, a new start drops the stored task map
        DownloaderState.editTasks(DownloaderState.prefs(host.context)) { it["old"] = it["c1"] ?: DownloadTask("old", "x") }
        Host()
        assertTrue(host.waitUntil(5000) { !DownloaderState.prefs(host.context).contains(DownloaderState.KEY_TASK_MAP) })
    }
}
