// Stand-in for the ExecuTorch runtime (org.pytorch:executorch-android), which is not served and
// whose native runtime does not load on a JVM. A float tensor over a direct buffer.
package org.pytorch.executorch

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Holds only float data and has no dtype(), unlike ExecuTorch's Tensor, which also has int, long,
 * byte and double tensors.
 */
class Tensor private constructor(private val data: FloatBuffer, private val shape: LongArray) {
  /** A copy of the tensor's values. */
  val dataAsFloatArray: FloatArray
    get() = FloatArray(data.capacity()).also { data.duplicate().apply { rewind() }.get(it) }

  fun shape(): LongArray = shape.copyOf()

  fun numel(): Long = shape.fold(1L) { acc, dim -> acc * dim }

  companion object {
    @JvmStatic
    fun allocateFloatBuffer(numElements: Int): FloatBuffer =
      ByteBuffer.allocateDirect(numElements * java.lang.Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer()

    @JvmStatic
    fun fromBlob(data: FloatBuffer, shape: LongArray): Tensor {
      val tensor = Tensor(data, shape.copyOf())
      require(data.isDirect) { "Input buffer must be direct" }
      require(data.capacity().toLong() == tensor.numel()) {
        "Buffer holds ${data.capacity()} elements, shape ${shape.contentToString()} needs ${tensor.numel()}"
      }
      return tensor
    }
  }
}
