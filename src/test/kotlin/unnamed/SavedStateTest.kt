/*
 * Tests the saved-state role over a SavedStateStore. Saving writes each provider's bundle under
 * one nested key, and an empty store writes nothing. Restoring is allowed once and fails once the
 * owner has STARTED. Restored entries carry into later saves unless a provider replaces them.
 */
package unnamed

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedStateTest {
    /**
     * Key of the nested bundle that holds one entry per provider.
     */
    private val key = "androidx.lifecycle.BundlableSavedStateRegistry.key"
    /**
     * The lifecycle ignores observers and has a fixed state, so only currentState affects
     * restoring.
     */
    private fun owner(state: Lifecycle.State) = object : LifecycleOwner {
        override val lifecycle = object : Lifecycle() {
            override val currentState = state

            override fun addObserver(observer: LifecycleObserver) {}

            override fun removeObserver(observer: LifecycleObserver) {}
        }
    }

    private val created = owner(Lifecycle.State.CREATED)

    private fun provider(name: String) = StateProvider { Bundle().apply { putString("from", name) } }

    @Test
    fun savesProvidersAndRestoresOnce() {
        val store = SavedStateStore(created)
        store.providers["a"] = provider("a")
        store.providers["b"] = provider("b")
        val out = Bundle()
        CameraZoomState(store).saveState(out)
        assertEquals(setOf("a", "b"), out.getBundle(key)!!.keySet())

        val empty = Bundle()
        // With no providers and nothing restored, the outer bundle stays empty.
        CameraZoomState(SavedStateStore(created)).saveState(empty)
        assertTrue(empty.isEmpty)

        val restoring = SavedStateStore(created)
        val state = CameraZoomState(restoring)
        // Restoring keeps the nested bundle as restoredState and marks the store restored and
        // attached.
        state.restoreState(out)
        assertEquals(setOf("a", "b"), restoring.restoredState!!.keySet())
        assertTrue(restoring.restored && restoring.attached)

        // Provider "a" overrides its restored entry, while "b", which has no provider now, is
        // carried over from restoredState.
        restoring.providers["a"] = provider("new")
        val merged = Bundle()
        state.saveState(merged)
        assertEquals("new", merged.getBundle(key)!!.getBundle("a")!!.getString("from"))
        assertEquals("b", merged.getBundle(key)!!.getBundle("b")!!.getString("from"))
    }

    @Test
    fun restoreErrors() {
        val state = CameraZoomState(SavedStateStore(created))
        // A null bundle still counts as a restore, so the second call throws.
        state.restoreState(null)
        val again = assertThrows(IllegalStateException::class.java) { state.restoreState(Bundle()) }
        assertEquals("SavedStateRegistry was already restored.", again.message)

        val started = CameraZoomState(SavedStateStore(owner(Lifecycle.State.STARTED)))
        val late = assertThrows(IllegalStateException::class.java) { started.restoreState(Bundle()) }
        // The message is expected to end with the owner's current state.
        assertTrue(late.message!!.endsWith("STARTED"))
    }
}
