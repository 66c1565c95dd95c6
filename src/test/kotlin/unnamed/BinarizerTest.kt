/*
 * Tests the binarizer role built around a LuminanceBinarizer. A two-tone image must split at the
 * black point, a flat one must fail with NotFoundException, and a crop must read a shifted window.
 */
package unnamed

import com.google.zxing.NotFoundException
import com.google.zxing.common.BitArray
import com.google.zxing.common.BitMatrix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BinarizerTest {
    /**
     * Luminance depends only on the column, so every row is the same.
     */
    private fun image(width: Int, height: Int, luminance: (Int) -> Int) =
        ByteArray(width * height) { luminance(it % width).toByte() }

    private fun binarizer(width: Int, height: Int, luminance: (Int) -> Int) =
        CameraZoomState(LuminanceBinarizer(YuvLuminanceSource(width, height, 0, 0, width, height, image(width, height, luminance))))

    private fun assertColumns(matrix: BitMatrix, black: (Int) -> Boolean) {
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                assertEquals("($x, $y)", black(x), matrix.get(x, y))
            }
        }
    }

    @Test
    fun darkHalfIsBlack() {
        for (side in intArrayOf(30, 64)) {
            // The pixels fall in histogram buckets 2 (20 shr 3) and 27 (220 shr 3). The valley
            // score peaks at bucket 19, giving black point 152, so 20 is black and 220 is white.
            val state = binarizer(side, side) { if (it < side / 2) 20 else 220 }
            val matrix = state.getBlackMatrix()
            assertColumns(matrix) { it < side / 2 }
            assertEquals(matrix.toString(), state.toString())
        }

        // For row 15 only x 1 to 14 are expected to be black, unlike the full matrix, where
        // columns 0 to 14 are black.
        val row = binarizer(30, 30) { if (it < 15) 20 else 220 }.getBlackRow(BitArray(0), 15)
        for (x in 0 until 30) {
            assertEquals("x $x", x in 1..14, row.get(x))
        }
    }

    @Test
    fun flatImageHasNoBlackPoint() {
        // Every pixel lands in bucket 16, so both peaks coincide and estimateBlackPoint throws.
        val state = binarizer(30, 30) { 128 }
        assertThrows(NotFoundException::class.java) { state.getBlackMatrix() }
        assertEquals("", state.toString())
    }

    @Test
    fun cropReadsShiftedWindow() {
        // The crop covers columns 10 to 29, so cropped x 0 to 9 are the bright band and x 10 to 19
        // are dark.
        val bands = binarizer(30, 30) { if (it in 10..19) 220 else 20 }
        val matrix = bands.cropBinarySource(10, 0, 20, 30).getBlackMatrix()
        assertEquals(20, matrix.width)
        assertColumns(matrix) { it >= 10 }
    }
}
