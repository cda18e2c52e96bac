/*
 * End-to-end tests that drive the plugin through Host method calls against a local TestServer.
 * They check the posts Host records as (method, taskId, args) triples, the files written, prefs
 * and shadowed system services. The helpers build task JSON, enqueue tasks, wait for all work with
 * done(), and read the last statusUpdate args, whose first element is a status ordinal. The
 * notification text table in Notifications places running at 1, complete at 2 and paused at 7.
 * Tests change plugin settings through calls, and several reset them in finally blocks.
 */
package downloader

import android.app.NotificationManager
import android.net.*
import example.Host
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    val server = TestServer()
    val host = Host()

    // The filename is the taskId unless given
    fun task(id: String, extra: String = "", url: String = "${server.url}/file") =
        """{"taskId":"$id","url":"$url"${if ("filename" in extra) "" else ""","filename":"$id""""}$extra}"""
    fun enqueue(id: String, extra: String = "", config: String? = null) = call("enqueue", listOf(task(id, extra), config))
    fun statuses(id: String) = posts.filter { it.first == "statusUpdate" && it.second == id }.map { it.third[0] }
    fun last(id: String) = posts.last { it.first == "statusUpdate" && it.second == id }.third
    /**
     * A progressUpdate post is taken as proof that the task is downloading.
     */
    fun running(id: String) = host.waitUntil { posts.any { it.first == "progressUpdate" && it.second == id } }
    fun done() = assertTrue(host.waitForTasks())
    fun call(method: String, arguments: Any? = null) = host.call(method, arguments)
    val posts get() = host.posts
    fun file(name: String, dir: File = host.context.filesDir) = assertArrayEquals(server.data, File(dir, name).readBytes())
    /**
     * Enqueues without a notification config and returns the args of the task's last statusUpdate.
     */
    fun download(id: String, extra: String = "", url: String = "${server.url}/file"): List<Any?> {
        call("enqueue", listOf(task(id, extra, url)))
        done()
        return last(id)
    }

    @Test
    fun platformVersionTimeoutAndUnknownMethod() = assertEquals(
        listOf("35", 540000L, "notImplemented: Method noSuchMethod not implemented"),
        listOf(call("platformVersion"), call("getTaskTimeout"), (call("noSuchMethod") as Exception).message),
    )

    @Test
    fun enqueueDownloadsAndPostsUpdates() {
        assertEquals(true, enqueue("t"))
        // The missing url ends with status 3 and 404 at index 4.
        assertEquals(listOf(3, 404), download("m", url = "${server.url}/missing").let { listOf(it[0], it[4]) })
        assertEquals(listOf(1, 2), statuses("t"))
        assertTrue(posts.any { it.first == "progressUpdate" && it.second == "t" })
        file("t")
    }

    @Test
    fun enqueueAllAndStoredTasks() {
        server.delayMs = 20
        assertEquals(listOf(true, true), call("enqueueAll", listOf(listOf(task("a")), listOf(task("b")))))
        assertEquals(2, (call("allTasks") as List<*>).size)
        assertTrue((call("taskForId", "b") as String).contains(""""taskId":"b""""))
        assertNull(call("taskForId", "c"))
        done()
        assertEquals(listOf(1, 2, 1, 2), statuses("a") + statuses("b"))
    }

    @Test
    fun failedPostsAreKeptUntilPopped() {
        // With every post forced to fail, nothing reaches Host, and the updates are kept in prefs
        // instead.
        call("forceFailPostOnBackgroundChannel", true)
        try {
            enqueue("f")
            done()
        } finally {
            call("forceFailPostOnBackgroundChannel", false)
        }
        assertTrue(posts.isEmpty())
        assertTrue(listOf("popStatusUpdates", "popProgressUpdates").all { (call(it) as String).contains("\"f\":") })
        // A pop clears what it returned, so the second pop is empty.
        assertEquals("{}", call("popStatusUpdates"))
    }

    @Test
    fun cleanUpAfterTasksEnd() {
        download("c")
        // Per-task state goes 2 s after the last update
        assertTrue(host.waitUntil(5000) { !DownloaderState.lastProgress.containsKey("c") })
        // With no work left, a new start drops the stored task map
        DownloaderState.editTasks(Prefs.of(host.context)) { it["old"] = DownloadTask("old", "x") }
        // A new Host stands for a fresh start of the plugin.
        Host()
        assertFalse(Prefs.of(host.context).contains(DownloaderState.KEY_TASK_MAP))
    }

    @Test
    fun cancelKillAndReset() {
        server.delayMs = 50
        // r1 and r2 share group "g", so reset("g") reports 2 tasks.
        for (id in listOf("c", "k", "r1", "r2")) enqueue(id, if (id.startsWith("r")) ""","group":"g"""" else "")
        assertTrue(running("c") && running("k"))
        assertEquals(true, call("cancelTasksWithIds", listOf("c")))
        call("killTaskWithId", "k")
        assertEquals(2, call("reset", "g"))
        done()
        assertEquals(listOf(5, 1, 5, 5), listOf("c", "k", "r1", "r2").map { last(it)[0] })
    }

    @Test
    fun pauseAndResume() {
        server.delayMs = 50
        enqueue("p")
        enqueue("q", ""","group":"h"""")
        assertTrue(running("p") && running("q"))
        assertEquals(true, call("pause", "p"))
        assertEquals(true, call("pauseAll", "h"))
        done()
        assertEquals(listOf(7, 7), listOf(last("p")[0], last("q")[0]))
        server.delayMs = 0
        // Resume data is turned into enqueue arguments by inserting a null config after the task.
        call("enqueue", host.resumeData.getValue("p").let { listOf(it[0], null) + it.drop(1) })
        done()
        assertEquals(2, last("p")[0])
        file("p")
    }

    @Test
    fun settingsChangeLaterDownloads() {
        call("configProxyAddress", "127.0.0.1")
        call("configProxyPort", server.url.substringAfterLast(':').toInt())
        // The unreachable host still completes because the request goes through the test server
        // acting as proxy.
        assertEquals(2, download("p", url = "http://unreachable.invalid/file")[0])
        call("configProxyAddress", null)
        call("configRequestTimeout", 1)
        // The port belongs to a listening socket that never answers, so the request timeout of 1
        // ends the task.
        assertTrue(download("t", url = "http://127.0.0.1:${java.net.ServerSocket(0).localPort}/")[1].toString().contains("timed out"))
        call("configSkipExistingFiles", true)
        File(host.context.filesDir, "old").writeText("x")
        assertEquals(2, download("old")[0])
        // Only the proxied request reached the server: the timed-out one went elsewhere and "old"
        // was skipped as existing.
        assertEquals(1, server.requests)
        call("configUseExternalStorage", true)
        call("configTempFilePath", host.context.cacheDir.path + "/tmp")
        // The "?" name comes from the server's suggestion, and the file lands in the external
        // files dir.
        assertEquals(2, download("n", ""","filename":"?"""")[0])
        file("served.bin", host.context.getExternalFilesDir(null)!!)
        assertEquals("served.bin", call("testSuggestedFilename", listOf(task("x"), "attachment; filename=\"served.bin\"")))
        // A reserve of Int.MAX_VALUE MB can never be met.
        call("configCheckAvailableSpace", Int.MAX_VALUE)
        assertTrue(download("f")[1].toString().contains("fileSystem"))
        call("registerCallbackDispatcher", 42)
        assertEquals(42L, Prefs.of(host.context).getLong("registerCallbackDispatcher", 0))
    }

    @Test
    fun holdingQueueRunsOneAtATime() {
        server.delayMs = 10
        // A holding queue of 1 runs one task at a time, so each task posts both its statuses
        // before the next starts.
        assertNull(call("configHoldingQueue", listOf(1, null, null)))
        try {
            for (id in listOf("a", "b", "c")) enqueue(id)
            assertNotNull(call("taskForId", "c"))
            assertTrue(host.waitUntil { posts.count { it.first == "statusUpdate" } == 6 })
            assertEquals(listOf("a1", "a2", "b1", "b2", "c1", "c2"), posts.filter { it.first == "statusUpdate" }.map { it.second + it.third[0] })
        } finally {
            call("configHoldingQueue", listOf(null, null, null))
        }
    }

    @Test
    fun wifiTasksWaitForAnUnmeteredNetwork() {
        server.delayMs = 10
        val connectivity = host.context.getSystemService(ConnectivityManager::class.java)!!
        val callbacks = shadowOf(connectivity).networkCallbacks
        enqueue("w", ""","requiresWiFi":true""")
        // No posts arrive while the network is not unmetered.
        assertFalse(host.waitUntil(1000) { posts.isNotEmpty() })
        assertTrue(callbacks.isNotEmpty())
        val unmetered = ShadowNetworkCapabilities.newInstance()
        shadowOf(unmetered).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // Reporting NOT_METERED to the registered callbacks lets the waiting work run.
        callbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, unmetered) }
        done()
        assertEquals(listOf(1, 2), statuses("w"))
        // A global requirement re-enqueues running work, which then waits for Wi-Fi
        enqueue("x")
        assertTrue(running("x"))
        // Setting 1 applies the Wi-Fi rule to all tasks, and true re-enqueues running ones.
        call("requireWiFi", listOf(1, true))
        assertTrue(host.waitUntil { call("getRequireWiFiSetting") == 1 })
        assertTrue(host.waitUntil { k1.v_2.c(host.context).unfinished().any { "x" in it.tags && it.j.a() != null } })
    }

    @Test
    fun chunksAndUrlsAreJoinedOrFail() {
        assertEquals(2, download("c", ""","chunks":3""")[0])
        assertEquals(2, download("u", ""","urls":["${server.url}/file","${server.url}/file"]""")[0])
        // Three chunks plus two urls make five child enqueues.
        assertEquals(5, posts.count { it.first == "enqueueChild" })
        file("c")
        file("u")
        assertTrue(download("r", ""","chunks":2""", "${TestServer(ranges = false).url}/file")[1].toString().contains("not accept ranges"))
        assertTrue(download("l", ""","chunks":2""", "${TestServer(length = false).url}/file")[1].toString().contains("content length"))
    }

    val shown get() = shadowOf(host.context.getSystemService(NotificationManager::class.java)).allNotifications

    fun notify(group: String, vararg ids: String): Boolean {
        server.delayMs = 50
        // Each task carries texts for running and complete under the same group id.
        for (id in ids) enqueue(id, config = """{"running":{"title":"R"},"complete":{"title":"D"},"groupNotificationId":"$group"}""")
        return host.waitUntil { shown.map { shadowOf(it).contentTitle } == listOf("R") }
    }

    @Test
    fun groupSharesOneNotification() {
        // Both tasks share one notification, titled R while running and D when all are done.
        assertTrue(notify("g", "a", "b") && host.waitForTasks() && shown.map { shadowOf(it).contentTitle } == listOf("D"))
    }

    @Test
    fun notificationTapAndCancel() {
        assertTrue(notify("", "t"))
        // Delivering the saved content intent to the new-intent listener posts notificationTap
        // with type 1.
        host.activityBinding.newIntentListeners[0].onNewIntent(shadowOf(shown[0].contentIntent).savedIntent)
        host.context.registerReceiver(NotificationReceiver(), android.content.IntentFilter())
        // The saved cancel intent reaches NotificationReceiver, which cancels "t" and ends with
        // status 5.
        host.context.sendBroadcast(shadowOf(shown[0].actions[0].actionIntent).savedIntent)
        assertTrue(host.waitUntil { shown.isEmpty() && Triple("notificationTap", "t", listOf(1)) in posts && last("t")[0] == 5 })
    }

    @Test
    fun sharedStorageAndOpenFile() {
        host.context.openFileOutput("a.txt", 0).close()
        val path = call("moveToSharedStorage", listOf(task("s", ""","filename":"a.txt""""), 0, null, null))
        assertTrue("$path".endsWith("Download/a.txt"))
        assertEquals(path, call("pathInSharedStorage", listOf("a.txt", 0, null)))
        assertNull(call("pathInSharedStorage", listOf("b", 0, null)))
        assertEquals(true, call("openFile", listOf(null, path, null)))
        assertEquals("text/plain", shadowOf(host.context).nextStartedActivity.type)
    }

    @Test
    fun permissions() {
        assertEquals(1, call("permissionStatus", 0))
        Thread {
            while (shadowOf(host.activity).lastRequestedPermission == null) Thread.sleep(5)
            // Waits until the activity asked for a permission, then answers it with a granted
            // result.
            host.activityBinding.permissionListeners[0].onRequestPermissionsResult(373, arrayOf(), intArrayOf(0))
        }.start()
        assertEquals(2, call("requestPermission", 0))
        shadowOf(host.context).grantPermissions("android.permission.POST_NOTIFICATIONS")
        assertEquals(2, call("permissionStatus", 0))
        assertEquals(false, call("shouldShowPermissionRationale", 0))
    }
}
