package unnamed

/** A fragment manager whose lifecycle dispatcher forwards to the parent fragment's manager first. */
class UiFragmentManager(@JvmField val parent: UiFragment?) {
    @JvmField
    val lifecycleDispatcher = CameraZoomState(this)
}

class UiFragment(private val parentManager: UiFragmentManager) {
    fun getParentManager(): UiFragmentManager = parentManager
}

object CallbackGuard {
    /** Registered lifecycle callbacks are not supported by this dispatcher. */
    @JvmStatic
    fun fail(): Nothing = throw IllegalStateException("Fragment lifecycle callbacks are not supported")
}
