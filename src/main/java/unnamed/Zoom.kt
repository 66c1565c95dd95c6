package unnamed

import android.hardware.camera2.CameraCharacteristics

class CameraInfoHolder(@JvmField val properties: Any)

/** Reads the camera's real characteristics. */
class CameraPropertiesImpl(private val characteristics: CameraCharacteristics) {
    fun <T> get(key: CameraCharacteristics.Key<T>): T? = characteristics.get(key)
}

/** The outcome of a request change; RequestControl applies changes at once, so it is complete. */
class PendingResult(@JvmField val value: Any?)

enum class OptionPriority {
    DEFAULT
}

/** Keeps the capture-request parameters that zoom requests set and remove. */
class RequestControl {
    @JvmField
    val parameters = LinkedHashMap<Any?, Any?>()

    fun setParameters(values: Map<*, *>, priority: OptionPriority): PendingResult {
        parameters.putAll(values)
        return PendingResult(null)
    }

    fun removeParameters(keys: List<*>): PendingResult {
        for (key in keys) {
            parameters.remove(key)
        }
        return PendingResult(null)
    }
}
