package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector

class PointerEventId(@JvmField val id: Long)

class PendingCommand(@JvmField val command: Runnable)

/** The start action of kind 7; implemented by the caller. */
fun interface CollectorAction {
    suspend fun runOn(collector: FlowCollector<Any?>)
}

/** Maps each value of the other flow kinds; implemented by the caller. */
fun interface ValueTransform {
    suspend fun apply(value: Any?): Any?
}

/** Forwards values until released; an emit after that is an error. */
class CheckedCollector(private val downstream: FlowCollector<Any?>, private val context: CoroutineContext) : FlowCollector<Any?> {
    @Volatile
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Flow collector was released: emit is not allowed after the start action returned" }
        downstream.emit(value)
    }

    fun release() {
        released = true
    }
}

class MappingCollector(private val downstream: FlowCollector<Any?>, private val task: SuspendTask, private val flags: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.emit(task.invoke(value))
    }
}

class TransformingCollector(private val downstream: FlowCollector<Any?>, private val transform: ValueTransform, private val flags: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.emit(transform.apply(value))
    }
}
