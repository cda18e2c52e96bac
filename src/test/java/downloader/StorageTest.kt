package downloader

import example.Host
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @Test
    fun j14() = Host().run {
        context.openFileOutput("a.txt", 0).close()
        val p = call("moveToSharedStorage", listOf("""{"taskId":"s","url":"u","filename":"a.txt"}""", 0, null, null))
        assert("$p".endsWith("Download/a.txt"))
        assert(call("pathInSharedStorage", listOf("a.txt", 0, null)) == p)
        assert(call("pathInSharedStorage", listOf("b", 0, null)) == null)
        assert(call("openFile", listOf(null, p, null)) == true)
        assert(shadowOf(context).nextStartedActivity.type == "text/plain")
    }

    @Test
    fun j16() = Host().run {
        assert(call("permissionStatus", 0) == 1)
        Thread {
            while (shadowOf(activity).lastRequestedPermission == null) Thread.sleep(5)
            activityBinding.permissionListeners[0].onRequestPermissionsResult(373, arrayOf(), intArrayOf(0))
        }.start()
        assert(call("requestPermission", 0) == 2)
        shadowOf(context).grantPermissions("android.permission.POST_NOTIFICATIONS")
        assert(call("permissionStatus", 0) == 2)
    }
}
