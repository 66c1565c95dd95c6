package unnamed

import java.util.Collections

typealias KeyedPair<A, B> = Pair<A, B>

object ListFactory {
    @JvmStatic
    fun <T> arrayListOf(elements: Array<T>): ArrayList<T> = ArrayList(elements.asList())
}

object CommonUtils {
    @JvmStatic
    fun <T> listOfSingle(element: T): List<T> = Collections.singletonList(element)

    /** A readable name of a use-case target. */
    @JvmStatic
    fun describeTarget(target: Number): String {
        return when (target.toInt()) {
            1 -> "PREVIEW"
            2 -> "VIDEO_CAPTURE"
            4 -> "IMAGE_CAPTURE"
            else -> target.toString()
        }
    }
}

object MapHelpers {
    /** A hash-map capacity that holds n entries at the default load factor without rehashing. */
    @JvmStatic
    fun capacityFor(n: Int): Int = if (n < 3) n + 1 else n + n / 3

    @JvmStatic
    fun putPairs(map: MutableMap<Any?, Any?>, pairs: Array<out KeyedPair<*, *>>) {
        for (pair in pairs) {
            map[pair.first] = pair.second
        }
    }
}

object IntArrays {
    @JvmStatic
    fun contains(array: IntArray, value: Int): Boolean = array.contains(value)
}
