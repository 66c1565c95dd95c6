/*
 * Declares the role interfaces CameraZoomState implements, covering zoom-ratio queries and
 * requests, success and failure callbacks, a marker interface and a float pair.
 */
package unnamed

import kotlinx.coroutines.Deferred

/**
 * The interfaces CameraZoomState implements, one per family of roles.
 */
interface ZoomRatioStrategy {
    fun getMaxZoomRatio(): Float

    fun getMinZoomRatio(): Float

    fun resetZoom(requestControl: RequestControl): Deferred<Unit>

    fun buildZoomRequest(zoomRatio: Float, requestControl: RequestControl): Deferred<Unit>?
}

/**
 * PendingCallback implements this, and SuspendAction and CallbackTask cast the state's holder to
 * it before completing it.
 */
interface ResultCallback {
    fun onSuccess(result: Any?)

    fun onFailure(error: Throwable)
}

interface SharedComponent

class ValuePair(@JvmField val first: Float, @JvmField val second: Float)
