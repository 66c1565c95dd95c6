/*
 * Drives the two callback forms of CameraZoomState under Robolectric. One form wraps a
 * GlSurfaceProcessor in a NodeHandle with an OutputSpec. The other hands SurfaceResult values to a
 * ResultConsumer along with a Surface. The checks read back the processor's outputs, each
 * surface's closed flag, ShadowLog entries and the collected result codes.
 */
package unnamed

import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SurfaceResultTest {
    @Test
    fun processorTakesSurfaceUntilReleased() {
        val processor = GlSurfaceProcessor()
        val state = CameraZoomState(NodeHandle(processor), OutputSpec(1))
        val surface = ProcessorSurface()
        state.onSuccess(surface)
        assertEquals(listOf(surface), processor.outputs)
        assertFalse(surface.closed)

        // Once released is set, any later surface is expected to be closed and left out of
        // outputs, which keep their single entry.
        processor.released.set(true)
        val late = ProcessorSurface()
        state.onSuccess(late)
        assertTrue(late.closed)
        assertEquals(listOf(surface), processor.outputs)
    }

    @Test
    fun processorFailureLogs() {
        CameraZoomState(NodeHandle(GlSurfaceProcessor()), OutputSpec(4)).onFailure(RuntimeException("x"))
        CameraZoomState(NodeHandle(GlSurfaceProcessor()), OutputSpec(2)).onFailure(CancellationException())
        // Both calls log under one tag, so logs[0] comes from the RuntimeException call and
        // logs[1] from the cancellation; swapping the two calls would swap these indexes.
        val logs = ShadowLog.getLogsForTag("DualSurfaceProcessorNode")
        assertEquals(Log.ERROR, logs[0].type)
        assertTrue(logs[0].msg.endsWith("Target: IMAGE_CAPTURE"))
        assertEquals(Log.DEBUG, logs[1].type)
    }

    @Test
    fun consumerGetsResultCodes() {
        val surface = Surface(SurfaceTexture(0))
        val results = ArrayList<SurfaceResult>()
        val state = CameraZoomState(ResultConsumer<Any?> { results.add(it as SurfaceResult) }, surface, 12)
        state.onSuccess(null)
        state.onFailure(RequestCancelledException("cancelled"))
        // Success maps to code 0 and request cancellation to code 1, and both results carry the
        // surface given to the constructor.
        assertEquals(listOf(0, 1), results.map { it.code })
        assertTrue(results.all { it.surface === surface })

        // Any other failure is expected to throw instead of reporting a result, so nothing is
        // added to results.
        val wrong = assertThrows(IllegalArgumentException::class.java) { state.onFailure(RuntimeException("boom")) }
        assertTrue(wrong.message!!.startsWith("Camera surface session should only fail with request cancellation."))
        assertEquals(2, results.size)
    }
}
