package unnamed

import android.os.Bundle

object Guards {
    /** The Bundle nested under key; anything else under that key is an error. */
    @JvmStatic
    fun requireBundle(key: String, bundle: Bundle): Bundle {
        return bundle.getBundle(key) ?: throw IllegalArgumentException("No Bundle stored under $key")
    }
}
