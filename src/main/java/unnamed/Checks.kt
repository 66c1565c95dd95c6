package unnamed

import android.os.Bundle

object Errors {
    @JvmStatic
    fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)

    @JvmStatic
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}

object StateErrors {
    /** Throws IllegalStateException with the message followed by the state. */
    @JvmStatic
    fun failWithState(state: Any?, message: String): Nothing = throw IllegalStateException(message + state)
}

object Guards {
    @JvmStatic
    fun require(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalArgumentException(message)
        }
    }

    /** The Bundle nested under key; anything else under that key is an error. */
    @JvmStatic
    fun requireBundle(key: String, bundle: Bundle): Bundle {
        return bundle.getBundle(key) ?: throw IllegalArgumentException("No Bundle stored under $key")
    }
}

object Bundles {
    @JvmStatic
    fun bundleOf(): Bundle = Bundle()
}
