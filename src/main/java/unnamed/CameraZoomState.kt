/*
 * Packs several unrelated roles into one class: the `kind` byte set by each constructor decides
 * what `source` and `holder` hold and which branch of the shared methods runs. For camera zoom, it
 * either writes a zoom ratio checked against a Range or builds a centred crop rectangle from the
 * sensor's active array. It also turns surface-request outcomes into result objects for a consumer
 * or a GL processor. Other roles save and restore a saved-state registry through a Bundle, take
 * pending pointer events by id, toggle activity aliases, forward fragment lifecycle calls to a
 * parent manager, adapt value flows, and binarize a YUV luminance image into black rows and a
 * cached black matrix. Most methods cast `source` and `holder` to the types their role expects, so
 * calling one on an instance built for another role fails with a ClassCastException.
 */
package unnamed

import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.LongSparseArray
import android.util.Range
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import androidx.camera.core.internal.compat.quirk.ImageCaptureFailedForSpecificCombinationQuirk
import androidx.camera.core.internal.compat.quirk.PreviewGreenTintQuirk
import androidx.lifecycle.Lifecycle
import com.google.zxing.NotFoundException
import com.google.zxing.common.BitArray
import com.google.zxing.common.BitMatrix
import com.yubico.authenticator.MainActivity
import com.yubico.yubikit.core.util.Result
import java.util.Arrays
import java.util.Collections
import java.util.PriorityQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class CameraZoomState : ZoomRatioStrategy, ResultCallback, Flow<Any?>, SharedComponent {

    /**
     * Stores both slots exactly as given; DEFAULT uses this form with kind 1.
     */
    constructor(source: Any?, holder: Any?, kind: Byte) {
        this.kind = kind
        this.source = source
        this.holder = holder
    }

    constructor(kind: Byte) {
        this.kind = kind

        // Kind 16 fills the slots with two quirk lookups from the registry; every other kind gets
        // an empty id-to-event map and an id queue, the pair that removeEvent keeps in step.
        when (kind.toInt()) {
            16 -> {
                source = QuirkRegistry.quirks.get(ImageCaptureFailedForSpecificCombinationQuirk::class.java)
                holder = QuirkRegistry.quirks.get(PreviewGreenTintQuirk::class.java)
            }

            else -> {
                source = LongSparseArray<Any>()
                holder = PriorityQueue<Long>()
            }
        }
    }

    constructor(activity: MainActivity) {
        this.kind = 0
        this.source = activity
        // The logger kept in holder is what setAliasEnabled traces through.
        this.holder = LoggerFactory.getLogger(CameraZoomState::class.java)
    }

    constructor(store: SavedStateStore) {
        this.kind = 14
        this.source = store
        this.holder = SavedStateFacade(store)
    }

    /**
     * Unlike the other constructors, the node goes into holder and the output spec into source;
     * onSuccess and onFailure read them in that order for kind 6.
     */
    constructor(node: NodeHandle, outputSpec: OutputSpec) {
        this.kind = 6
        this.holder = node
        this.source = outputSpec
    }

    constructor(edgeSource: EdgeSource) {
        this.kind = 18
        this.source = edgeSource
        this.holder = ItemTracker(3)
    }

    constructor(cameraInfo: CameraInfoHolder) {
        this.kind = 5
        this.source = cameraInfo
        // The active array size is read once here; the crop path of buildZoomRequest scales this
        // Rect, so a camera without that characteristic fails the cast.
        this.holder = cameraInfo.properties.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) as Rect
    }

    constructor(fragmentManager: UiFragmentManager) {
        this.kind = 9
        this.source = fragmentManager
        // A CopyOnWriteArrayList lets the dispatch methods iterate while callbacks are added or
        // removed on another thread.
        this.holder = CopyOnWriteArrayList<Any>()
    }

    constructor(runner: GuardedRunner) {
        this.kind = 11
        this.source = runner
    }

    constructor(binarizer: LuminanceBinarizer) {
        this.kind = 3
        this.source = binarizer
    }

    constructor(messenger: MessengerHost) {
        this.kind = 13

        val handler = PlatformViewHandler(this, 4)
        // Method calls arriving on the platform views channel reach the handler registered on the
        // next line.
        this.source = PlatformChannel(messenger, "flutter/platform_views", ChannelCodec.INSTANCE, 22)
        this.source.setCallHandler(handler)
    }

    companion object {
        @JvmField
        val DEFAULT = CameraZoomState(ValuePair(0f, 0f), ValuePair(1f, 1f), 1)

        @JvmField
        var instance: CameraZoomState? = null
    }

    /**
     * Role selector; each `when` in the methods tests it, and kinds without their own branch take
     * the `else` path.
     */
    @JvmField
    val kind: Byte

    /**
     * Meaning depends on kind: store, binarizer, camera info, fragment manager, consumer, flow or
     * activity.
     */
    @JvmField
    val source: Any?

    @JvmField
    var holder: Any? = null

    /**
     * Merges the state restored earlier but not yet consumed with a fresh bundle from every
     * registered provider, then nests the result in outState under the registry key.
     */
    fun saveState(outState: Bundle) {
        val store = this.source as SavedStateStore

        val bundle = Bundle()
        val restoredState = store.restoredState

        if (restoredState != null) {
            bundle.putAll(restoredState)
        }

        // Providers are read under the store's lock, and each provider's bundle is written after
        // the restored entries, so a provider's key overrides a restored entry with the same name.
        synchronized(store.lock) {
            for (next in store.providers.entries) {
                bundle.putBundle(next.key, next.value.saveState())
            }
        }

        // An empty merge leaves outState untouched, so no empty registry entry is written.
        if (!bundle.isEmpty) {
            outState.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", bundle)
        }
    }

    /**
     * Returns and forgets the event stored under pointerId's id; the queue keeps ids in ascending
     * order, so older ids are pruned from both structures first.
     */
    fun removeEvent(pointerId: PointerEventId): MotionEvent? {
        val events = this.source as LongSparseArray<Any>
        val queue = this.holder as PriorityQueue<Long>

        // Drop events older than the requested one
        while (!queue.isEmpty() && queue.peek() < pointerId.id) {
            events.remove(queue.poll())
        }

        // Example: queue [3, 5, 7] and id 5: 3 is dropped above, 5 is polled here, the queue ends
        // as [7], and event 5 is returned.
        if (!queue.isEmpty() && queue.peek() == pointerId.id) {
            queue.poll()
        }

        // Yields null when no event was stored under this id; the id is still removed from the
        // map.
        val event = events.get(pointerId.id) as MotionEvent?

        events.remove(pointerId.id)

        return event
    }

    /**
     * The pending command runs to completion before the new value is published, so collectors
     * never see value ahead of it.
     */
    fun updateValue(value: String) {
        (this.holder as PendingCommand).command.run()
        (this.source as MutableStateFlow<Any?>).value = value
    }

    /**
     * Builds the alias name by appending alias to the fixed package prefix and sets its enabled
     * state to enabledState as given; PackageManager.DONT_KILL_APP keeps the app running.
     */
    fun setAliasEnabled(enabledState: Int, alias: String) {
        val activity = this.source as MainActivity
        val componentName = ComponentName(activity.packageName, "com.yubico.authenticator." + alias)
        activity.applicationContext.packageManager.setComponentEnabledSetting(componentName, enabledState, PackageManager.DONT_KILL_APP)
        (this.holder as Logger).trace("Activity alias '" + alias + "' is enabled: " + enabledState)
    }

    /**
     * Hands the guarded runner two request-bound tasks, a callback task and the continuation,
     * and returns whatever the runner returns.
     */
    fun runGuarded(request: CallRequest, continuation: Continuation<Any?>): Any? {
        return (this.source as GuardedRunner).run(
            SuspendTask(this, request, null, 10),
            SuspendAction(this, request, null, 1),
            CallbackTask(this, 10),
            continuation
        )
    }

    /**
     * Suspends until the pending callback stored in holder resumes the cancellable call, then
     * wraps the value in a success Result; cancellation and any other throwable come back as
     * failure Results instead of propagating.
     */
    suspend fun awaitResult(request: CallRequest): Any? {
        return try {
            val value = suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                val call = CancellableCall(1, continuation.intercepted())
                // Cancellation is set up and its handler attached before holder is replaced, so a
                // cancel arriving after the callback is stored is already handled.
                call.setUpCancellation()
                call.onCancellation(CancelHandler(this, 2))
                // The pending callback resumes the call once the request completes
                this.holder = PendingCallback(call, this, request, 1)
                call.awaitOutcome()
            }
            Result.success(value)
        } catch (e: CancellationException) {
            Result.failure(e)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * Kind 2 reads the upper end of the Range in holder; other kinds read the camera's max digital
     * zoom, defaulting to 1 when it is absent.
     */
    override fun getMaxZoomRatio(): Float {
        return when (this.kind.toInt()) {
            2 -> ((this.holder as Range<*>).upper as Number).toFloat()

            else -> {
                val properties = (this.source as CameraInfoHolder).properties
                val maxZoom = properties.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
                // Treats zero and values within two ulps of it as invalid: 0f gives 0 < 2 ×
                // Float.MIN_VALUE and becomes 1f, while 4f is far above its ulp and is returned
                // unchanged.
                if (Math.abs(maxZoom) < Math.ulp(Math.abs(maxZoom)) * 2.0) {
                    if (Log.isLoggable("CXCP", Log.WARN)) {
                        Log.w("CXCP", "Invalid max zoom ratio of $maxZoom detected, defaulting to 1.0f")
                    }
                    1f
                } else {
                    maxZoom
                }
            }
        }
    }

    /**
     * Outside kind 2, digital zoom never goes below 1.
     */
    override fun getMinZoomRatio(): Float {
        return when (this.kind.toInt()) {
            2 -> ((this.holder as Range<*>).lower as Number).toFloat()

            else -> 1f
        }
    }

    /**
     * Clears the parameters this strategy writes: the zoom ratio (plus the settings override from
     * API 34) for kind 2, or the crop region otherwise.
     */
    override fun resetZoom(requestControl: RequestControl): Deferred<Unit> {
        return when (this.kind.toInt()) {
            2 -> {
                val list = arrayListOf<CaptureRequest.Key<*>>(CaptureRequest.CONTROL_ZOOM_RATIO)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    list.add(CaptureRequest.CONTROL_SETTINGS_OVERRIDE)
                }

                requestControl.removeParameters(list)
            }

            else -> requestControl.removeParameters(listOf(CaptureRequest.SCALER_CROP_REGION))
        }
    }

    override fun buildZoomRequest(
        zoomRatio: Float,
        requestControl: RequestControl
    ): Deferred<Unit>? {
        return when (this.kind.toInt()) {
            2 -> {
                val minZoomRatio = getMinZoomRatio()
                // Written as a negated comparison, so a NaN zoom also fails this check and reaches
                // the error path.
                if (!(zoomRatio <= getMaxZoomRatio())) {
                    throw IllegalArgumentException("Failed requirement.")
                } else if (minZoomRatio <= zoomRatio) {
                    val key = CaptureRequest.CONTROL_ZOOM_RATIO
                    // The map starts with the zoom ratio; the settings override may still be added
                    // below.
                    val parameters = linkedMapOf<Any?, Any?>(key to zoomRatio)

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        val properties = (this.source as CameraInfoHolder).properties
                        val overrides = properties.get(CameraCharacteristics.CONTROL_AVAILABLE_SETTINGS_OVERRIDES)

                        // The override is set only when the camera's available override list
                        // is present and contains the zoom override; a null list skips it.
                        if (overrides != null && overrides.contains(CameraMetadata.CONTROL_SETTINGS_OVERRIDE_ZOOM)) {
                            parameters[CaptureRequest.CONTROL_SETTINGS_OVERRIDE] = CameraMetadata.CONTROL_SETTINGS_OVERRIDE_ZOOM
                        }
                    }

                    requestControl.setParameters(parameters, OptionPriority.DEFAULT)
                } else {
                    throw IllegalArgumentException("Failed requirement.")
                }
            }
            else -> {
                // Non-Range path: a zero zoom is replaced by 1, then the crop keeps the active
                // array's aspect ratio and centres it.
                val activeArray = this.holder as Rect

                var zoom = zoomRatio
                if (Math.abs(zoomRatio) < Math.ulp(Math.abs(zoomRatio)) * 2.0) {
                    if (Log.isLoggable("CXCP", Log.WARN)) {
                        Log.w("CXCP", "ZoomCompat: Invalid zoom ratio of 0.0f passed in, defaulting to 1.0f")
                    }
                    zoom = 1f
                }

                // Centered crop of the active array scaled by the zoom ratio
                val width = activeArray.width() / zoom
                val height = activeArray.height() / zoom

                // Example: a 4000x3000 array at zoom 2 gives a 2000x1500 crop at offset (1000,
                // 750), so the request carries Rect(1000, 750, 3000, 2250); fractional edges are
                // truncated by toInt.
                val x = (activeArray.width() - width) / 2f
                val y = (activeArray.height() - height) / 2f

                val singletonMap = Collections.singletonMap(
                     CaptureRequest.SCALER_CROP_REGION,
                     Rect(
                         x.toInt(),
                         y.toInt(),
                         (x + width).toInt(),
                         (y + height).toInt()
                     )
                )
                requestControl.setParameters(singletonMap, OptionPriority.DEFAULT)
            }
        }
    }

    /**
     * Returns a new binarizer role over the same YUV buffer, shifting the window origin by (left,
     * top) within the current window and sizing it width by height.
     */
    fun cropBinarySource(left: Int, top: Int, width: Int, height: Int): CameraZoomState {
        val image = (this.source as LuminanceBinarizer).luminanceSource
        return CameraZoomState(
            LuminanceBinarizer(
                YuvLuminanceSource(
                    image.dataWidth,
                    image.dataHeight,
                    image.left + left,
                    image.top + top,
                    width,
                    height,
                    image.yuvData
                )
            )
        )
    }

    /**
     * Kind 6 logs a downstream surface failure, at debug level only when target 2 was cancelled;
     * other kinds require a RequestCancelledException and then report the surface with result code
     * 1.
     */
    override fun onFailure(error: Throwable) {
        when (this.kind.toInt()) {
            6 -> {
                val target = (this.source as OutputSpec).target

                when {
                    target.toInt() == 2 && error is CancellationException -> {
                        Log.d("DualSurfaceProcessorNode", "Downstream VideoCapture failed to provide Surface.")
                    }
                    else -> {
                        Log.e("DualSurfaceProcessorNode", "Downstream node failed to provide Surface. Target: " + CommonUtils.describeTarget(target), error)
                    }
                }
            }

            else -> {
                require(error is RequestCancelledException) { "Camera surface session should only fail with request cancellation. Instead failed due to:\n" + error }

                (this.source as ResultConsumer<Any?>).accept(SurfaceResult(1, this.holder as Surface))
            }
        }
    }

    /**
     * Kind 6 closes the surface at once if the GL processor is already released, otherwise it
     * hands the processor an output task with a close task as the second argument; other kinds
     * report the surface with result code 0.
     */
    override fun onSuccess(result: Any?) {
        when (this.kind.toInt()) {
            6 -> {
                val surface = result as ProcessorSurface
                val processor = (this.holder as NodeHandle).processor as GlSurfaceProcessor
                if (processor.released.get()) {
                    surface.close()
                } else {
                    processor.executeSafely(SurfaceOutputTask(processor, surface, 11), CloseTask(surface, 7))
                }
            }
            else -> {
                (this.source as ResultConsumer<Any?>).accept(SurfaceResult(0, this.holder as Surface))
            }
        }
    }

    // Each dispatch forwards to the parent manager's dispatcher first, then walks the registered callbacks.
    fun dispatchPreCreated(fragment: UiFragment, onlyRecursive: Boolean) {
        val parent = (this.source as UiFragmentManager).parent
        if (parent != null) {
            // The parent is always told the flag is true, whatever this call received.
            parent.getParentManager().lifecycleDispatcher.dispatchPreCreated(fragment, true)
        }
        val iterator = (this.holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            CallbackGuard.fail()
        }
    }

    fun dispatchPreAttached(fragment: UiFragment, onlyRecursive: Boolean) {
        val manager = this.source as UiFragmentManager
        val parent = manager.parent
        if (parent != null) {
            // Like every dispatch method, the parent's dispatcher is notified before this
            // manager's own callback list is looked at.
            parent.getParentManager().lifecycleDispatcher.dispatchPreAttached(fragment, true)
        }
        val iterator = (this.holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            CallbackGuard.fail()
        }
    }

    fun dispatchCreated(fragment: UiFragment, onlyRecursive: Boolean) {
        val parent = (this.source as UiFragmentManager).parent
        if (parent != null) {
            parent.getParentManager().lifecycleDispatcher.dispatchCreated(fragment, true)
        }
        val iterator = (this.holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            CallbackGuard.fail()
        }
    }

    fun dispatchActivityCreated(fragment: UiFragment, onlyRecursive: Boolean) {
        val parent = (this.source as UiFragmentManager).parent
        if (parent != null) {
            parent.getParentManager().lifecycleDispatcher.dispatchActivityCreated(fragment, true)
        }
        val iterator = (this.holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            CallbackGuard.fail()
        }
    }

    fun dispatchStarted(fragment: UiFragment, onlyRecursive: Boolean) {
        val parent = (this.source as UiFragmentManager).parent
        if (parent != null) {
            parent.getParentManager().lifecycleDispatcher.dispatchStarted(fragment, true)
        }
        val iterator = (this.holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            CallbackGuard.fail()
        }
    }

    fun dispatchResumed(fragment: UiFragment, onlyRecursive: Boolean) {
        val parent = (this.source as UiFragmentManager).parent
        if (parent != null) {
            parent.getParentManager().lifecycleDispatcher.dispatchResumed(fragment, true)
        }
        val iterator = (this.holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            CallbackGuard.fail()
        }
    }

    fun dispatchAttached(fragment: UiFragment, onlyRecursive: Boolean) {
        val manager = this.source as UiFragmentManager
        val parent = manager.parent
        if (parent != null) {
            parent.getParentManager().lifecycleDispatcher.dispatchAttached(fragment, true)
        }
        val iterator = (this.holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            CallbackGuard.fail()
        }
    }

    fun dispatchPaused(fragment: UiFragment, onlyRecursive: Boolean) {
        val parent = (this.source as UiFragmentManager).parent
        if (parent != null) {
            parent.getParentManager().lifecycleDispatcher.dispatchPaused(fragment, true)
        }
        val iterator = (this.holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            CallbackGuard.fail()
        }
    }

    fun dispatchStopped(fragment: UiFragment, onlyRecursive: Boolean) {
        val parent = (this.source as UiFragmentManager).parent
        if (parent != null) {
            parent.getParentManager().lifecycleDispatcher.dispatchStopped(fragment, true)
        }
        val iterator = (this.holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            CallbackGuard.fail()
        }
    }

    fun dispatchSaveInstanceState(fragment: UiFragment, outState: Bundle?, onlyRecursive: Boolean) {
        val parent = (this.source as UiFragmentManager).parent
        if (parent != null) {
            parent.getParentManager().lifecycleDispatcher.dispatchSaveInstanceState(fragment, outState, true)
        }
        val iterator = (this.holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            CallbackGuard.fail()
        }
    }

    fun dispatchViewDestroyed(fragment: UiFragment, onlyRecursive: Boolean) {
        val parent = (this.source as UiFragmentManager).parent
        if (parent != null) {
            parent.getParentManager().lifecycleDispatcher.dispatchViewDestroyed(fragment, true)
        }
        val iterator = (this.holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            CallbackGuard.fail()
        }
    }

    fun dispatchDestroyed(fragment: UiFragment, onlyRecursive: Boolean) {
        val parent = (this.source as UiFragmentManager).parent
        if (parent != null) {
            parent.getParentManager().lifecycleDispatcher.dispatchDestroyed(fragment, true)
        }
        val iterator = (this.holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            CallbackGuard.fail()
        }
    }

    fun dispatchViewCreated(fragment: UiFragment, view: View, onlyRecursive: Boolean) {
        val parent = (this.source as UiFragmentManager).parent
        if (parent != null) {
            parent.getParentManager().lifecycleDispatcher.dispatchViewCreated(fragment, view, true)
        }
        val iterator = (this.holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            CallbackGuard.fail()
        }
    }

    fun dispatchDetached(fragment: UiFragment, onlyRecursive: Boolean) {
        val parent = (this.source as UiFragmentManager).parent
        if (parent != null) {
            parent.getParentManager().lifecycleDispatcher.dispatchDetached(fragment, true)
        }
        val iterator = (this.holder as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            CallbackGuard.fail()
        }
    }

    /**
     * Kind 7 runs a start action, kind 8 maps values from a mutable flow, and other kinds pass
     * each upstream value through a transform.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (this.kind.toInt()) {
            7 -> {
                // Run the start action on a checked collector, then collect upstream
                val checkedCollector = CheckedCollector(collector, coroutineContext)
                try {
                    (this.source as CollectorAction).runOn(checkedCollector)
                } finally {
                    // The checked collector is released even if the start action throws; upstream
                    // collection begins only after the action returns normally.
                    checkedCollector.release()
                }
                (this.holder as Flow<Any?>).collect(collector)
            }

            8 -> {
                (this.source as MutableStateFlow<Any?>).collect(MappingCollector(collector, this.holder as SuspendTask, 4))
            }

            else -> {
                (this.source as Flow<Any?>).collect(TransformingCollector(collector, this.holder as ValueTransform, 0))
            }
        }
    }

    /**
     * Restores once, only while the owner is below STARTED: the nested registry bundle, if any,
     * becomes the pending restored state that saveState merges back later.
     */
    fun restoreState(savedState: Bundle?) {
        val store = this.source as SavedStateStore
        val owner = store.owner

        // The store is attached before any state is read, even when the call then ends in an
        // error.
        if (!store.attached) {
            store.attach()
        }

        if (owner.lifecycle.currentState.compareTo(Lifecycle.State.STARTED) < 0) {
            if (!store.restored) {
                // A missing or absent savedState still counts as restored, with no pending state.
                store.restoredState = if (savedState != null && savedState.containsKey("androidx.lifecycle.BundlableSavedStateRegistry.key")) {
                    Guards.requireBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", savedState)
                } else {
                    null
                }
                store.restored = true
                return
            }
            error("SavedStateRegistry was already restored.")
        }
        // Reached when the owner's lifecycle is already STARTED or later.
        error("performRestore cannot be called when owner is " + owner.lifecycle.currentState)
    }

    /**
     * Fills a row of black bits for image row y, reusing reusableRow when it is wide enough; the
     * threshold comes from a 32-bucket histogram of that row alone.
     */
    @Throws(NotFoundException::class)
    fun getBlackRow(
        reusableRow: BitArray,
        y: Int
    ): BitArray {
        val binarizer = this.source as LuminanceBinarizer
        val buckets = binarizer.histogram
        val image = binarizer.luminanceSource
        val width = image.width

        // A reused row is cleared first, since only black pixels are set below.
        val row = if (reusableRow.size < width) {
            BitArray(width)
        } else {
            Arrays.fill(reusableRow.bitArray, 0)
            reusableRow
        }

        if (binarizer.rowBuffer.size < width) {
            binarizer.rowBuffer = ByteArray(width)
        }

        // The histogram array is shared with getBlackMatrix and is reset on every call.
        var i = 0
        while (i < 32) {
            buckets[i] = 0
            i++
        }

        val luminances = image.getRow(y, binarizer.rowBuffer)
        i = 0
        while (i < width) {
            // Each unsigned luminance goes to bucket value >> 3: 200 lands in bucket 25, 255 in
            // bucket 31.
            buckets[(luminances[i].toInt() and 0xff) shr 3]++
            i++
        }

        val blackPoint = LuminanceBinarizer.estimateBlackPoint(buckets)

        // Rows narrower than 3 pixels are compared directly with the black point, with no
        // filtering.
        if (width < 3) {
            var x = 0
            while (x < width) {
                if ((luminances[x].toInt() and 0xff) < blackPoint) {
                    row.set(x)
                }
                x++
            }
        } else {
            // Simple sharpening filter over each pixel and its two neighbours
            var left = luminances[0].toInt() and 0xff
            var center = luminances[1].toInt() and 0xff
            var x = 1
            while (x < width - 1) {
                val next = x + 1
                val right = luminances[next].toInt() and 0xff
                // The first and last pixels are never marked here. Example: left 100, centre 60,
                // right 100 gives (240 − 200) / 2 = 20, marked black when the black point is above
                // 20.
                if (((center shl 2) - left - right) / 2 < blackPoint) {
                    row.set(x)
                }
                left = center
                x = next
                center = right
            }
        }

        return row
    }

    /**
     * Returns the cached matrix from holder or from the binarizer; otherwise it computes one,
     * stores it in both places and returns it.
     */
    @Throws(NotFoundException::class)
    fun getBlackMatrix(): BitMatrix {
        (this.holder as BitMatrix?)?.let {
            return it
        }

        var matrix = (this.source as LuminanceBinarizer).blackMatrix
        if (matrix != null) {
            this.holder = matrix
            return matrix
        }

        val binarizer = this.source
        val image = binarizer.luminanceSource
        val width = image.width
        val height = image.height

        // Images under 40 pixels on either side use one global threshold for every pixel.
        if (width < 40 || height < 40) {
            // Small images: one global black point from a histogram of four sample rows
            matrix = BitMatrix(width, height)
            if (binarizer.rowBuffer.size < width) {
                binarizer.rowBuffer = ByteArray(width)
            }

            val buckets = binarizer.histogram
            var j = 0

            while (j < 32) {
                buckets[j] = 0
                j++
            }

            j = 1

            while (j < 5) {
                // Samples rows height·1/5 through height·4/5 and only the middle three fifths of
                // each: a 30-pixel-wide image reads columns 6 to 23.
                val row = (height * j) / 5

                val luminances = image.getRow(row, binarizer.rowBuffer)

                val startX = width / 5
                val endX = (width * 4) / 5

                var x = startX
                while (x < endX) {
                    val grayValue = luminances[x].toInt().and(0xff)
                    buckets[grayValue shr 3]++
                    x++
                }
                j++
            }

            val threshold = LuminanceBinarizer.estimateBlackPoint(buckets)
            val pixels = image.getMatrix()

            var y = 0
            while (y < height) {
                val offset = y * width

                var x = 0
                while (x < width) {
                    // Global path: a pixel is black when strictly below the threshold.
                    if (pixels[offset + x].toInt().and(0xff) < threshold) {
                        matrix.set(x, y)
                    }
                    x++
                }
                y++
            }
        } else {
            // Larger images: local thresholds per 8x8 block, smoothed over a 5x5 block neighbourhood
            val pixels = image.getMatrix()

            // Block counts round up: width 100 gives 12 full blocks plus a remainder of 4, so 13.
            var subWidth = width shr 3
            if (width and 7 != 0) subWidth++

            var subHeight = height shr 3
            if (height and 7 != 0) subHeight++

            val rowEnd = height - 8
            val colEnd = width - 8

            val levels = Array(subHeight) { IntArray(subWidth) }

            var subY = 0
            while (subY < subHeight) {
                val y = if ((subY shl 3) > rowEnd) rowEnd else subY shl 3

                var subX = 0
                while (subX < subWidth) {
                    val x = if ((subX shl 3) > colEnd) colEnd else subX shl 3
                    var average = 0

                    var min = 255
                    var max = 0

                    var yy = 0
                    var offset = y * width + x

                    while (yy < 8) {
                        var xx = 0

                        while (xx < 8) {
                            val pixelValue = pixels[offset + xx].toInt().and(0xff)
                            average += pixelValue
                            if (pixelValue < min) min = pixelValue
                            if (pixelValue > max) max = pixelValue
                            xx++
                        }

                        // Once a block row shows a range above 24, the remaining rows are only
                        // summed, without min or max tracking.
                        if (max - min > 24) {
                            yy++
                            offset += width
                            while (yy < 8) {
                                xx = 0
                                while (xx < 8) {
                                    average += pixels[offset + xx].toInt().and(0xff)
                                    xx++
                                }
                                offset += width
                                yy++
                            }
                            break
                        }
                        offset += width
                        yy++
                    }

                    // The sum of 64 pixels shifted right by 6 is their mean.
                    var threshold = average shr 6
                    if (max - min <= 24) {
                        // A flat block takes half its minimum, or the weighted neighbour level
                        // when its minimum is lower: weight two for the block to the left, one
                        // each for the block above and the upper-left block.
                        threshold = min / 2

                        if (subY > 0 && subX > 0) {
                            val above = levels[subY - 1][subX]
                            val left = levels[subY][subX - 1]
                            val upperLeft = levels[subY - 1][subX - 1]
                            val neighborTotal = (above + (left shl 1) + upperLeft) shr 2

                            if (min < neighborTotal) threshold = neighborTotal
                        }
                    }
                    levels[subY][subX] = threshold
                    subX++
                }
                subY++
            }

            matrix = BitMatrix(width, height)

            var baseY = 0

            while (baseY < subHeight) {
                val by = if ((baseY shl 3) > rowEnd) rowEnd else baseY shl 3

                // The 5x5 window centre is clamped to [2, count − 3]; sides of at least 40 pixels
                // give at least 5 blocks, so the window always fits.
                val sY = if (baseY < 2) 2 else Math.min(baseY, subHeight - 3)

                var baseX = 0
                while (baseX < subWidth) {
                    val bx = if ((baseX shl 3) > colEnd) colEnd else baseX shl 3
                    val sX = if (baseX < 2) 2 else Math.min(baseX, subWidth - 3)

                    var threshold = 0
                    var dy = -2
                    while (dy <= 2) {
                        val levelRow = levels[sY + dy]
                        threshold += levelRow[sX - 2] + levelRow[sX - 1] + levelRow[sX] + levelRow[sX + 1] + levelRow[sX + 2]
                        dy++
                    }

                    // Example: 25 block levels summing to 2500 give a threshold of 100 for every
                    // pixel of this 8x8 block.
                    threshold /= 25
                    var offset = by * width + bx

                    var yy = 0
                    while (yy < 8) {
                        for (xx in 0 until 8) {
                            // Local path: a pixel equal to the threshold also counts as black.
                            if (pixels[offset + xx].toInt().and(0xff) <= threshold) {
                                matrix.set(bx + xx, by + yy)
                            }
                        }
                        yy++
                        offset += width
                    }
                    baseX++
                }
                baseY++
            }
        }

        // Caching in both places means later calls and other wrappers of the same binarizer skip
        // the computation.
        this.holder = matrix
        binarizer.blackMatrix = matrix
        return matrix
    }

    /**
     * Kind 3 prints the black matrix, falling back to an empty string when it cannot be built;
     * other kinds use the default form.
     */
    override fun toString(): String {
        return when (this.kind.toInt()) {
            3 -> try {
                getBlackMatrix().toString()
            } catch (e: NotFoundException) {
                ""
            }

            else -> super.toString()
        }
    }
}
