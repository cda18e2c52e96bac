/*
 * Robolectric tests of the lower-level blocks. The first checks that j0_2 on a file emits its
 * current value, applies updates, survives a failing update and persists across instances. The
 * second checks that d1.b_2 reports the activity's window bounds and unregisters on cancel. The
 * third checks that e5.d_2 re-emits an upstream flow.
 */
package downloader

import java.io.File
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class LibraryBlocksTest {
    @Test
    fun storeEmitsUpdatesAndReadsBack() = runBlocking {
        // The temp file is deleted and then used as a directory, so the store's file sits under a
        // directory that does not exist yet.
        val file = File(File.createTempFile("store", "").apply { delete() }, "value")
        val store = j0_2(file)
        val seen = Channel<Any?>(Channel.UNLIMITED)
        val collecting = launch { store.data.collect { seen.send(it) } }
        assertEquals(null, seen.receive())
        assertEquals("a", store.updateData { "a" })
        assertEquals("a", seen.receive())
        // The failing update rethrows its exception and keeps "a", which the next update turns
        // into "a+b".
        assertEquals("boom", runCatching { store.updateData { error("boom") } }.exceptionOrNull()?.message)
        store.updateData { "$it+b" }
        assertEquals("a+b", seen.receive())
        store.close()
        collecting.join()
        // A new instance on the same file reads back the persisted value.
        assertEquals("a+b", j0_2(file).data.first())
    }

    @Test
    fun layoutFlowEmitsBoundsAndUnregisters() = runBlocking {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val tracker = d1.b_2()
        val layouts = Channel<Any?>(Channel.UNLIMITED)
        val job = tracker.addWindowLayoutInfoListener(activity) { layouts.trySend(it) }
        val layout = layouts.receive() as e1.a_2.Layout
        assertEquals(activity.windowManager.currentWindowMetrics.bounds, layout.bounds)
        assertTrue(layout.displayFeatures.isEmpty())
        job.cancelAndJoin()
        // Cancelling the job leaves no consumer registered.
        assertTrue((tracker.h as e1.a_2).consumers.isEmpty())
    }

    @Test
    fun channelFlowEmitsUpstream() = runBlocking {
        assertEquals(listOf(1, 2, 3), e5.d_2(flowOf(1, 2, 3), Dispatchers.Default).toList())
    }
}
