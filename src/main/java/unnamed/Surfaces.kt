package unnamed

import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean

class OutputSpec(@JvmField val target: Number)

class NodeHandle(@JvmField val processor: Any)

/**
 * Stand-in for the GL renderer that surfaces are handed to: it keeps its output surfaces and runs
 * tasks in place, with no GL.
 */
class GlSurfaceProcessor {
    @JvmField
    val released = AtomicBoolean(false)

    @JvmField
    val outputs = ArrayList<ProcessorSurface>()

    /** Runs task, or onFailure once the processor is released. */
    fun executeSafely(task: Runnable, onFailure: Runnable) {
        if (released.get()) {
            onFailure.run()
        } else {
            task.run()
        }
    }
}

class ProcessorSurface {
    @Volatile
    var closed = false
        private set

    fun close() {
        closed = true
    }
}

class SurfaceOutputTask(private val processor: GlSurfaceProcessor, private val surface: ProcessorSurface, private val flags: Int) : Runnable {
    override fun run() {
        processor.outputs.add(surface)
    }
}

class CloseTask(private val surface: ProcessorSurface, private val flags: Int) : Runnable {
    override fun run() {
        surface.close()
    }
}

/** Receives surface results; implemented by the caller. */
fun interface ResultConsumer<T> {
    fun accept(result: T)
}

/** Result code 0 when the surface was used, 1 when its request was cancelled. */
class SurfaceResult(@JvmField val code: Int, @JvmField val surface: Surface)

class RequestCancelledException(message: String) : Exception(message)
