/*
 * Tests how CameraZoomState's awaitResult and runGuarded resolve a waiting call. A waiter leaves a
 * ResultCallback in the state's holder. Answering that callback, cancelling the waiter or having a
 * GuardedRunner complete it decides the Result the waiter gets back.
 */
package unnamed

import com.yubico.yubikit.core.util.Result
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

class AwaitResultTest {
    private val request = object : CallRequest {}

    /**
     * The UNDISPATCHED start runs awaitResult up to its suspension before answer is called, so
     * holder already contains the pending callback.
     */
    private fun waitOn(state: CameraZoomState, answer: (ResultCallback) -> Unit): Result = runBlocking {
        val waiting = async(start = CoroutineStart.UNDISPATCHED) { state.awaitResult(request) }
        answer(state.holder as ResultCallback)
        waiting.await() as Result
    }

    @Test
    fun awaitsSuccessAndFailure() {
        assertEquals(42, waitOn(CameraZoomState(null, null, 11)) { it.onSuccess(42) }.value)
        val error = IllegalStateException("x")
        val failed = waitOn(CameraZoomState(null, null, 11)) { it.onFailure(error) }
        assertSame(error, failed.error)
    }

    @Test
    fun cancellingTheWaiterGivesFailureAndClearsHolder() = runBlocking {
        val state = CameraZoomState(null, null, 11)
        var outcome: Any? = null
        val waiter = launch(start = CoroutineStart.UNDISPATCHED) { outcome = state.awaitResult(request) }
        // The cancel hits the waiter while it is suspended. awaitResult still returns, with a
        // Result wrapping a CancellationException, and holder is expected to be emptied.
        waiter.cancel()
        waiter.join()
        assertTrue((outcome as Result).error is CancellationException)
        assertNull(state.holder)
    }

    @Test
    fun runGuardedHandsTasksToRunner() = runBlocking {
        var task: Job? = null
        var got: Any? = null
        // Launching the SuspendTask first lets its await install a callback before the
        // CallbackTask completes that callback with "v".
        val runner = GuardedRunner { suspendTask, _, callback, _ ->
            task = launch(start = CoroutineStart.UNDISPATCHED) { got = suspendTask.invoke(null) }
            callback.invoke("v")
            "ran"
        }
        // runGuarded is expected to return whatever the runner returns.
        assertEquals("ran", CameraZoomState(runner).runGuarded(request, Continuation(EmptyCoroutineContext) {}))
        task!!.join()
        assertEquals("v", (got as Result).value)
    }
}
