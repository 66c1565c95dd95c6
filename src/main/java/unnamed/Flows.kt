package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow

class PointerEventId(@JvmField val id: Long)

class PendingCommand(@JvmField val command: Runnable)

/** Receives the values of a ValueFlow; implemented by the caller. */
fun interface ValueCollector {
    suspend fun emit(p0: Any?)
}

/** The start action of kind 7; implemented by the caller. */
fun interface CollectorAction {
    suspend fun runOn(p0: ValueCollector)
}

/** Maps each value of the other flow kinds; implemented by the caller. */
fun interface ValueTransform {
    suspend fun apply(p0: Any?): Any?
}

/** A flow holding one current value; each collector gets every value set while it collects. */
class MutableValueFlow(initial: Any?) : ValueFlow {
    private val state = MutableStateFlow(initial)

    fun setValue(p0: Any?) {
        state.value = p0
    }

    override suspend fun collect(p0: ValueCollector) {
        state.collect { p0.emit(it) }
    }
}

/** Forwards values until released; an emit after that is an error. */
class CheckedCollector(private val downstream: ValueCollector, private val context: CoroutineContext) : ValueCollector {
    @Volatile
    private var released = false

    override suspend fun emit(p0: Any?) {
        check(!released) { "Flow collector was released: emit is not allowed after the start action returned" }
        downstream.emit(p0)
    }

    fun release() {
        released = true
    }
}

class MappingCollector(private val downstream: ValueCollector, private val task: SuspendTask, private val flags: Int) : ValueCollector {
    override suspend fun emit(p0: Any?) {
        downstream.emit(task.invoke(p0))
    }
}

class TransformingCollector(private val downstream: ValueCollector, private val transform: ValueTransform, private val flags: Int) : ValueCollector {
    override suspend fun emit(p0: Any?) {
        downstream.emit(transform.apply(p0))
    }
}
