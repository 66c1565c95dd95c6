/*
 * Tests the lifecycle dispatcher that each UiFragmentManager creates, using a two-level manager
 * chain. Every dispatch on the child must pass while no callbacks are registered. An entry
 * registered on the top manager must then make a dispatch throw.
 */
package unnamed

import android.os.Bundle
import android.view.View
import com.yubico.authenticator.MainActivity
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FragmentDispatchTest {
    /**
     * The activity supplies a Context for the View that dispatchViewCreated needs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val top = UiFragmentManager(null)
    /**
     * The parent fragment of child belongs to top, so child's dispatches are forwarded to top's
     * dispatcher.
     */
    private val child = UiFragmentManager(UiFragment(top))
    private val fragment = UiFragment(child)

    @Suppress("UNCHECKED_CAST")
    private fun callbacks(manager: UiFragmentManager) = manager.lifecycleDispatcher.holder as CopyOnWriteArrayList<Any?>

    @Test
    fun dispatchesReachParent() {
        with(child.lifecycleDispatcher) {
            dispatchPreCreated(fragment, false)
            dispatchPreAttached(fragment, false)
            dispatchAttached(fragment, false)
            dispatchCreated(fragment, false)
            dispatchActivityCreated(fragment, false)
            dispatchViewCreated(fragment, View(activity), false)
            dispatchStarted(fragment, false)
            dispatchResumed(fragment, false)
            dispatchPaused(fragment, false)
            dispatchStopped(fragment, false)
            dispatchSaveInstanceState(fragment, Bundle(), false)
            dispatchViewDestroyed(fragment, false)
            dispatchDestroyed(fragment, false)
        }
        // An entry on top's list makes a dispatch on child throw, which shows the forward to the
        // parent.
        callbacks(top).add(Any())
        assertThrows(IllegalStateException::class.java) { child.lifecycleDispatcher.dispatchCreated(fragment, false) }
    }

    @Test
    fun nullCallbackEntryFails() {
        // A null entry fails with NullPointerException instead of IllegalStateException.
        callbacks(top).add(null)
        assertThrows(NullPointerException::class.java) { top.lifecycleDispatcher.dispatchStopped(fragment, false) }
    }
}
