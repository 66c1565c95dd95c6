package unnamed

/** The device's quirks, set by the caller. */
object QuirkRegistry {
    @JvmStatic
    var quirks = QuirkList(emptyList())
}

class QuirkList(private val list: List<Any>) {
    /** The first quirk of that class, or null. */
    fun <T> get(type: Class<T>): T? = list.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }
}

/** The edge source of kind 18; implemented by the caller. */
interface EdgeSource

class ItemTracker(@JvmField val count: Int)
