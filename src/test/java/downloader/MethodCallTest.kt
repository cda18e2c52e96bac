package downloader

import example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MethodCallTest {
    @Test
    fun platformVersionTimeoutAndUnknownMethod() {
        val host = Host()
        assertEquals("35", host.call("platformVersion"))
        assertEquals(540000L, host.call("getTaskTimeout"))
        assertEquals("notImplemented: Method noSuchMethod not implemented", (host.call("noSuchMethod") as Exception).message)
    }
}
