package unnamed

import com.google.zxing.NotFoundException
import com.google.zxing.common.BitMatrix

/** The state that kind 3 binarizes: the image, a shared histogram, a row buffer and the cached matrix. */
class LuminanceBinarizer(@JvmField val luminanceSource: YuvLuminanceSource) {
    @JvmField
    val histogram = IntArray(32)

    @JvmField
    var rowBuffer = ByteArray(0)

    @JvmField
    var blackMatrix: BitMatrix? = null

    companion object {
        /**
         * The black point between the two highest peaks of a 32-bucket histogram, at the valley
         * that lies far from the darker peak; peaks too close together (a flat image) give no
         * pattern.
         */
        @JvmStatic
        @Throws(NotFoundException::class)
        fun estimateBlackPoint(buckets: IntArray): Int {
            var firstPeak = 0
            var firstPeakSize = 0
            for (x in buckets.indices) {
                if (buckets[x] > firstPeakSize) {
                    firstPeak = x
                    firstPeakSize = buckets[x]
                }
            }

            // The second peak is weighted by its squared distance from the first.
            var secondPeak = firstPeak
            var secondPeakScore = 0
            for (x in buckets.indices) {
                val distance = x - firstPeak
                val score = buckets[x] * distance * distance
                if (score > secondPeakScore) {
                    secondPeak = x
                    secondPeakScore = score
                }
            }

            if (firstPeak > secondPeak) {
                val swap = firstPeak
                firstPeak = secondPeak
                secondPeak = swap
            }

            if (secondPeak - firstPeak <= buckets.size / 16) {
                throw NotFoundException.getNotFoundInstance()
            }

            var bestValley = secondPeak - 1
            var bestValleyScore = -1
            for (x in secondPeak - 1 downTo firstPeak + 1) {
                val fromFirst = x - firstPeak
                val score = fromFirst * fromFirst * (secondPeak - x) * (firstPeakSize - buckets[x])
                if (score > bestValleyScore) {
                    bestValley = x
                    bestValleyScore = score
                }
            }
            return bestValley shl 3
        }
    }
}

/** A window of width x height over the Y plane of a dataWidth x dataHeight YUV frame. */
class YuvLuminanceSource(
    @JvmField val dataWidth: Int,
    @JvmField val dataHeight: Int,
    @JvmField val left: Int,
    @JvmField val top: Int,
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val yuvData: ByteArray
) {
    /** Row y of the window, in row when it is wide enough. */
    fun getRow(y: Int, row: ByteArray): ByteArray {
        val out = if (row.size < width) ByteArray(width) else row
        System.arraycopy(yuvData, (y + top) * dataWidth + left, out, 0, width)
        return out
    }

    /** The window's luminances, row after row. */
    fun getMatrix(): ByteArray {
        val matrix = ByteArray(width * height)
        for (y in 0 until height) {
            System.arraycopy(yuvData, (y + top) * dataWidth + left, matrix, y * width, width)
        }
        return matrix
    }
}
