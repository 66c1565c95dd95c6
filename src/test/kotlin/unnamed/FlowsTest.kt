/*
 * Tests CameraZoomState's flow roles. It covers start-action emits that precede upstream values, a
 * collector that rejects emits after release, per-value transforms, and mappings that await a
 * result for each value. It also covers updateValue running its command before the new value, and
 * pruning pointer events by id.
 */
package unnamed

import android.util.LongSparseArray
import com.yubico.yubikit.core.util.Result
import android.view.MotionEvent
import java.util.PriorityQueue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlowsTest {
    /**
     * Each collect runs this single-value flow afresh.
     */
    private val upstream = flowOf<Any?>(3)

    @Test
    fun startActionThenUpstream() = runBlocking {
        val seen = ArrayList<Any?>()
        // Values from the start action arrive before upstream's 3.
        CameraZoomState(CollectorAction { it.emit(1); it.emit(2) }, upstream, 7).collect { seen.add(it) }
        assertEquals(listOf(1, 2, 3), seen)
    }

    @Test
    fun emitAfterReleaseFails() {
        var leaked: FlowCollector<Any?>? = null
        // The collector escapes the start action; once collection has ended it is expected to be
        // released, so CheckedCollector's check throws.
        runBlocking { CameraZoomState(CollectorAction { leaked = it }, upstream, 7).collect { } }
        assertThrows(IllegalStateException::class.java) { runBlocking { leaked!!.emit(4) } }
    }

    @Test
    fun transformKind() = runBlocking {
        val seen = ArrayList<Any?>()
        // Each upstream value goes through the transform, so 3 becomes 30.
        CameraZoomState(upstream, ValueTransform { (it as Int) * 10 }, 1).collect { seen.add(it) }
        assertEquals(listOf(30), seen)
    }

    @Test
    fun mappingKindAwaitsEachValue() = runBlocking {
        // The SuspendTask awaits on this state, so each mapped value waits for its holder's
        // callback; 5 arrives wrapped in a Result.
        val awaiting = CameraZoomState(null, null, 11)
        val task = SuspendTask(awaiting, object : CallRequest {}, null, 10)
        var seen: Any? = null
        // UNDISPATCHED lets collection reach the await before onSuccess is called, and the yield
        // then lets the collector store the value.
        val collector = launch(start = CoroutineStart.UNDISPATCHED) {
            CameraZoomState(MutableStateFlow<Any?>("a"), task, 8).collect { seen = it }
        }
        (awaiting.holder as ResultCallback).onSuccess(5)
        yield()
        collector.cancel()
        assertEquals(5, (seen as Result).value)
    }

    @Test
    fun updateValueRunsCommandFirst() = runBlocking {
        val flow = MutableStateFlow<Any?>("start")
        val order = ArrayList<Any?>()
        // The collector subscribes first and sees "start"; the command's entry must come before
        // "a".
        val collector = launch(start = CoroutineStart.UNDISPATCHED) { flow.collect { order.add(it) } }
        CameraZoomState(flow, PendingCommand { order.add("command") }, 8).updateValue("a")
        yield()
        collector.cancel()
        assertEquals(listOf("start", "command", "a"), order)
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun removeEventPrunesOlderIds() {
        // Source is expected to be the event map by id, and holder a PriorityQueue of ids.
        val state = CameraZoomState(0)
        val events = state.source as LongSparseArray<Any>
        val queue = state.holder as PriorityQueue<Long>
        for (id in longArrayOf(3, 5, 7)) {
            events.put(id, MotionEvent.obtain(id, id, MotionEvent.ACTION_MOVE, 0f, 0f, 0))
            queue.add(id)
        }
        val five = events.get(5)
        // Removing id 5 returns its event and also drops the older id 3, leaving only 7. The
        // absent id 6 gives null and removes nothing.
        assertSame(five, state.removeEvent(PointerEventId(5)))
        assertNull(events.get(3))
        assertEquals(listOf(7L), queue.toList())
        assertNull(state.removeEvent(PointerEventId(6)))
        assertEquals(1, events.size())
    }
}
