/*
 * Checks CameraZoomState's zoom limits and request building against characteristics faked through
 * ShadowCameraCharacteristics. One form takes a given ratio range and writes CONTROL_ZOOM_RATIO
 * into a RequestControl. The other derives its limits from the active array and the maximum
 * digital zoom, and writes SCALER_CROP_REGION. Both are expected to leave the control's parameters
 * empty after resetZoom.
 */
package unnamed

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.util.Range
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class ZoomTest {
    /**
     * Builds empty characteristics and applies the given setup to their shadow. It then wraps them
     * in CameraPropertiesImpl and CameraInfoHolder, so each test states only the keys it needs.
     */
    private fun camera(setUp: ShadowCameraCharacteristics.() -> Unit): CameraInfoHolder {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).setUp()
        return CameraInfoHolder(CameraPropertiesImpl(characteristics))
    }

    @Test
    fun zoomRatioWithinRange() {
        val info = camera { set(CameraCharacteristics.CONTROL_AVAILABLE_SETTINGS_OVERRIDES, intArrayOf(0, 1)) }
        val state = CameraZoomState(info, Range(1f, 8f), 2)
        assertEquals(1f, state.getMinZoomRatio())
        assertEquals(8f, state.getMaxZoomRatio())
        val control = RequestControl()
        state.buildZoomRequest(2f, control)
        assertEquals(2f, control.parameters[CaptureRequest.CONTROL_ZOOM_RATIO])
        assertEquals(1, control.parameters[CaptureRequest.CONTROL_SETTINGS_OVERRIDE])
        state.resetZoom(control)
        assertTrue(control.parameters.isEmpty())

        // 9 lies above the range 1..8 and 0.5 below it, and NaN fails every float comparison. The
        // expected text matches the default message of Kotlin's require.
        for (zoom in floatArrayOf(9f, 0.5f, Float.NaN)) {
            val error = assertThrows(IllegalArgumentException::class.java) { state.buildZoomRequest(zoom, control) }
            assertEquals("Failed requirement.", error.message)
        }
    }

    @Test
    fun cropRegionFromActiveArray() {
        val state = CameraZoomState(camera {
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        })
        val control = RequestControl()
        state.buildZoomRequest(2f, control)
        // At ratio 2 the 4000x3000 array is halved to 2000x1500 and centred. The left edge is
        // (4000-2000)/2 = 1000 and the top is (3000-1500)/2 = 750, giving 1000,750 to 3000,2250.
        assertEquals(Rect(1000, 750, 3000, 2250), control.parameters[CaptureRequest.SCALER_CROP_REGION])
        state.buildZoomRequest(0f, control)
        // Ratio 0 is expected to yield the full active array rather than throw.
        assertEquals(Rect(0, 0, 4000, 3000), control.parameters[CaptureRequest.SCALER_CROP_REGION])
        assertEquals(4f, state.getMaxZoomRatio())
        assertEquals(1f, state.getMinZoomRatio())
        state.resetZoom(control)
        assertTrue(control.parameters.isEmpty())
    }

    @Test
    fun missingOrZeroMaxZoomIsOne() {
        // With no maximum digital zoom set, or with a value of 0, the maximum ratio is expected to
        // fall back to 1.
        val array = Rect(0, 0, 40, 30)
        val missing = CameraZoomState(camera { set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, array) })
        assertEquals(1f, missing.getMaxZoomRatio())
        val zero = CameraZoomState(camera {
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, array)
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 0f)
        })
        assertEquals(1f, zero.getMaxZoomRatio())
    }
}
