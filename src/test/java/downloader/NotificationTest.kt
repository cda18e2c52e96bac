package downloader

import android.app.NotificationManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    val server = TestServer(50)
    val host = example.Host()
    val shown get() = shadowOf(host.context.getSystemService(NotificationManager::class.java)).allNotifications
    fun titles() = shown.map { shadowOf(it).contentTitle }

    fun run(group: String, vararg ids: String) = ids.forEach {
        host.call("enqueue", listOf("""{"taskId":"$it","url":"${server.url}/file"}""",
            """{"running":{"title":"R"},"complete":{"title":"D"},"groupNotificationId":"$group"}"""))
    }.let { host.waitUntil { titles() == listOf("R") } }

    @Test
    fun groupSharesOne() = assertTrue(run("g", "a", "b") && host.waitForTasks() && titles() == listOf("D"))

    @Test
    fun tapAndCancel() {
        assertTrue(run("", "t"))
        val n = shown[0]
        host.activityBinding.newIntentListeners[0].onNewIntent(shadowOf(n.contentIntent).savedIntent)
        host.context.registerReceiver(NotificationReceiver(), android.content.IntentFilter())
        host.context.sendBroadcast(shadowOf(n.actions[0].actionIntent).savedIntent)
        assertTrue(host.waitUntil { shown.isEmpty() && host.posts.map { it.first to it.third[0] }.containsAll(listOf("notificationTap" to 1, "statusUpdate" to 5)) })
    }
}
