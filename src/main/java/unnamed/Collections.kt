package unnamed

object CommonUtils {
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
