/*
 * Builds a [1, 3, height, width] float tensor from a bitmap, with each channel value shifted by a
 * mean and divided by a std. The no-argument overload leaves the raw 0 to 255 values unchanged.
 */
package expo.modules.inference.tensor

import android.graphics.Bitmap

import org.pytorch.executorch.Tensor

internal object ValidationPreprocessor {
  private const val CHANNELS = 3
  private val NO_MEAN = floatArrayOf(0.0f, 0.0f, 0.0f)
  private val UNIT_STD = floatArrayOf(1.0f, 1.0f, 1.0f)

  fun toInputTensor(bitmap: Bitmap): Tensor {
    return toInputTensor(bitmap, NO_MEAN, UNIT_STD)
  }

  fun toInputTensor(bitmap: Bitmap, normMean: FloatArray, normStd: FloatArray): Tensor {
    // A mean or std array that does not have three entries throws IllegalArgumentException.
    require(normMean.size == CHANNELS) { "normMean length must be $CHANNELS" }
    require(normStd.size == CHANNELS) { "normStd length must be $CHANNELS" }

    val width = bitmap.width
    val height = bitmap.height
    val floatBuffer = Tensor.allocateFloatBuffer(CHANNELS * width * height)

    val pixels = IntArray(width * height)

    // Reads ARGB ints row by row with stride width, so index i is y * width + x. The alpha byte is
    // never used.
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

    // Planar layout in blue, green, red channel order
    pixels.forEachIndexed { i, color ->
      floatBuffer.put(i, ((color and 0xff) - normMean[0]) / normStd[0])
      // The pixel 0xFF102030 gives 48, 32 and 16 for the three planes with the default mean and
      // std.
      floatBuffer.put(i + width * height, ((color shr 8 and 0xff) - normMean[1]) / normStd[1])
      floatBuffer.put(i + 2 * width * height, ((color shr 16 and 0xff) - normMean[2]) / normStd[2])
    }

    return Tensor.fromBlob(floatBuffer, longArrayOf(1, CHANNELS.toLong(), height.toLong(), width.toLong()))
  }
}
