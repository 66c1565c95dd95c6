package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

/** A request that awaitResult waits on; implemented by the caller. */
interface CallRequest

/** Runs the tasks that runGuarded hands it; implemented by the caller. */
fun interface GuardedRunner {
    fun run(awaitTask: SuspendTask, failureAction: SuspendAction, successTask: CallbackTask, continuation: Continuation<Any?>): Any?
}

/** Awaits the request's result through the state. */
class SuspendTask(private val state: CameraZoomState, private val request: CallRequest, private val extra: Any?, private val flags: Int) {
    suspend fun invoke(value: Any?): Any? = state.awaitResult(request)
}

/** Fails the state's pending callback with the error. */
class SuspendAction(private val state: CameraZoomState, private val request: CallRequest, private val extra: Any?, private val flags: Int) {
    fun invoke(error: Throwable) {
        (state.holder as ResultCallback).onFailure(error)
    }
}

/** Completes the state's pending callback with the value. */
class CallbackTask(private val state: CameraZoomState, private val flags: Int) {
    fun invoke(value: Any?) {
        (state.holder as ResultCallback).onSuccess(value)
    }
}

/**
 * One suspension of delegate that ends once: by resume, resumeWithException or cancel, whichever
 * comes first. awaitOutcome suspends while it is still pending.
 */
class CancellableCall(private val mode: Int, private val delegate: Continuation<Any?>) {
    private var outcome: Result<Any?>? = null
    private var suspended = false
    private var handler: CancelHandler? = null
    private var jobHandle: DisposableHandle? = null

    /** Cancels this call when the caller's Job is cancelled. */
    @OptIn(InternalCoroutinesApi::class)
    fun setUpCancellation() {
        val job = delegate.context[Job] ?: return
        jobHandle = job.invokeOnCompletion(onCancelling = true) { cause ->
            if (cause != null) {
                cancel(cause)
            }
        }
    }

    fun onCancellation(cancelHandler: CancelHandler) {
        handler = cancelHandler
    }

    fun awaitOutcome(): Any? {
        synchronized(this) {
            val done = outcome
            if (done == null) {
                suspended = true
                return COROUTINE_SUSPENDED
            }
            return done.getOrThrow()
        }
    }

    fun resume(value: Any?) {
        complete(Result.success(value), null)
    }

    fun resumeWithException(error: Throwable) {
        complete(Result.failure(error), null)
    }

    /** Ends the call with a CancellationException after running the cancellation handler. */
    fun cancel(error: Throwable?) {
        val cause = error as? CancellationException ?: CancellationException("Call cancelled").apply { initCause(error) }
        complete(Result.failure(cause), handler)
    }

    private fun complete(result: Result<Any?>, onCancel: CancelHandler?) {
        val resumeNow: Boolean
        synchronized(this) {
            if (outcome != null) {
                return
            }
            outcome = result
            resumeNow = suspended
        }
        jobHandle?.dispose()
        onCancel?.invoke(result.exceptionOrNull())
        if (resumeNow) {
            delegate.resumeWith(result)
        }
    }
}

/** Clears the state's pending callback when the call is cancelled. */
class CancelHandler(private val state: CameraZoomState, private val flags: Int) {
    fun invoke(cause: Throwable?) {
        state.holder = null
    }
}

/** The callback kept in the state's holder while awaitResult waits: it ends the call. */
class PendingCallback(private val call: CancellableCall, private val state: CameraZoomState, private val request: CallRequest, private val flags: Int) : ResultCallback {
    override fun onSuccess(result: Any?) {
        call.resume(result)
    }

    override fun onFailure(error: Throwable) {
        call.resumeWithException(error)
    }
}
