package unnamed

import android.hardware.camera2.CameraCharacteristics
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

class CameraInfoHolder(@JvmField val properties: CameraPropertiesImpl)

/** Reads the camera's real characteristics. */
class CameraPropertiesImpl(private val characteristics: CameraCharacteristics) {
    fun <T> get(key: CameraCharacteristics.Key<T>): T? = characteristics.get(key)
}

enum class OptionPriority {
    DEFAULT
}

/**
 * Keeps the capture-request parameters that zoom requests set and remove; it applies changes at
 * once, so each returns a completed Deferred.
 */
class RequestControl {
    @JvmField
    val parameters = LinkedHashMap<Any?, Any?>()

    fun setParameters(values: Map<*, *>, priority: OptionPriority): Deferred<Unit> {
        parameters.putAll(values)
        return CompletableDeferred(Unit)
    }

    fun removeParameters(keys: List<*>): Deferred<Unit> {
        for (key in keys) {
            parameters.remove(key)
        }
        return CompletableDeferred(Unit)
    }
}
