package downloader

import example.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val server = TestServer()
    private val host = Host()

    private fun download(id: String, url: String = "${server.url}/file", filename: String = id): List<Any?> {
        host.call("enqueue", listOf("""{"taskId":"$id","url":"$url","filename":"$filename"}"""))
        assertTrue(host.waitForTasks())
        return host.posts.last { it.second == id && it.first == "statusUpdate" }.third
    }

    @Test
    fun proxyAndTimeout() {
        host.call("configProxyAddress", "127.0.0.1")
        host.call("configProxyPort", server.url.substringAfterLast(':').toInt())
        assertEquals(2, download("p", "http://unreachable.invalid/file")[0])
        host.call("configProxyAddress", null)
        val silent = java.net.ServerSocket(0)
        host.call("configRequestTimeout", 1)
        assertTrue(download("t", "http://127.0.0.1:${silent.localPort}/")[1].toString().contains("timed out"))
    }

    @Test
    fun filesAndNames() {
        host.call("configSkipExistingFiles", true)
        File(host.context.filesDir, "old").writeText("x")
        assertEquals(2, download("s", filename = "old")[0])
        assertEquals(0, server.requests)
        host.call("configUseExternalStorage", true)
        host.call("configTempFilePath", host.context.cacheDir.path + "/tmp")
        assertEquals(2, download("n", filename = "?")[0])
        assertArrayEquals(server.data, File(host.context.getExternalFilesDir(null), "served.bin").readBytes())
        assertEquals("served.bin", host.call("testSuggestedFilename", listOf("""{"taskId":"x","url":"u"}""", "attachment; filename=\"served.bin\"")))
        host.call("configCheckAvailableSpace", Int.MAX_VALUE)
        assertTrue(download("f")[1].toString().contains("fileSystem"))
    }
}
