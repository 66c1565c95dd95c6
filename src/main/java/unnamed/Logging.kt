package unnamed

import android.util.Log

object Logs {
    @JvmStatic
    fun isWarnEnabled(): Boolean = Log.isLoggable("CXCP", Log.WARN)

    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun error(tag: String, message: String, error: Throwable) {
        Log.e(tag, message, error)
    }
}
