package unnamed

import kotlinx.coroutines.Deferred

/**
 * The interfaces CameraZoomState implements, one per family of roles.
 */
interface ZoomRatioStrategy {
    fun getMaxZoomRatio(): Float

    fun getMinZoomRatio(): Float

    fun getCaptureRequestKeys(p0: RequestControl): Deferred<Unit>

    fun buildZoomRequest(p0: Float, p1: RequestControl): Deferred<Unit>?
}

interface ResultCallback {
    fun onSuccess(p0: Any?)

    fun onFailure(p0: Throwable)
}

interface SharedComponent

class ValuePair(@JvmField val first: Float, @JvmField val second: Float)
