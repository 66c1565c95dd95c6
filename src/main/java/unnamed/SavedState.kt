package unnamed

import android.os.Bundle
import androidx.lifecycle.LifecycleOwner

/**
 * The saved-state registry that kind 14 saves and restores: its providers, the state restored but
 * not yet consumed, and the owner whose lifecycle decides when restoring is allowed.
 */
class SavedStateStore(@JvmField val owner: LifecycleOwner) {
    @JvmField
    val lock = Any()

    @JvmField
    val providers = LinkedHashMap<String, StateProvider>()

    @JvmField
    var restoredState: Bundle? = null

    @JvmField
    var restored = false

    @JvmField
    var attached = false

    fun attach() {
        attached = true
    }
}

class SavedStateFacade(@JvmField val store: SavedStateStore)

/** Gives the bundle saved under its key; implemented by the caller. */
fun interface StateProvider {
    fun saveState(): Bundle
}
