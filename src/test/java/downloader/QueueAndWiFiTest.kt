package downloader

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import example.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class QueueAndWiFiTest {
    private val server = TestServer(delayMs = 10)
    private val host = Host()

    private fun enqueue(id: String, wifi: Boolean = false) =
        host.call("enqueue", listOf("""{"taskId":"$id","url":"${server.url}/file","filename":"$id","requiresWiFi":$wifi}"""))

    private fun statuses() = host.posts.filter { it.first == "statusUpdate" }.map { it.second + it.third[0] }

    @Test
    fun holdingQueueRunsOneAtATime() {
        assertNull(host.call("configHoldingQueue", listOf(1, null, null)))
        try {
            for (id in listOf("a", "b", "c")) enqueue(id)
            assertNotNull(host.call("taskForId", "c"))
            assertTrue(host.waitUntil { statuses().size == 6 })
            assertEquals(listOf("a1", "a2", "b1", "b2", "c1", "c2"), statuses())
        } finally {
            host.call("configHoldingQueue", listOf(null, null, null))
        }
    }

    @Test
    fun wifiTasksWaitForAnUnmeteredNetwork() {
        val connectivity = host.context.getSystemService(ConnectivityManager::class.java)!!
        val manager = shadowOf(connectivity)
        enqueue("w", wifi = true)
        assertTrue(host.waitUntil { manager.networkCallbacks.isNotEmpty() })
        host.waitUntil(500) { false }
        assertTrue(host.posts.isEmpty())
        val unmetered = ShadowNetworkCapabilities.newInstance()
        shadowOf(unmetered).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        manager.networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, unmetered) }
        assertTrue(host.waitForTasks())
        assertEquals(listOf("w1", "w2"), statuses())
        // A global requirement re-enqueues running work, which then waits for Wi-Fi again
        enqueue("x")
        assertTrue(host.waitUntil { "x1" in statuses() })
        host.call("requireWiFi", listOf(1, true))
        assertEquals(1, host.call("getRequireWiFiSetting"))
        assertTrue(host.waitUntil { k1.v_2.c(host.context).unfinished().any { "x" in it.tags && it.j.a() != null } })
    }
}
