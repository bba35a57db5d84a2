// Stand-in for the ExecuTorch runtime (org.pytorch:executorch-android): a value passed to and
// returned from a model method; only tensors are used here.
package org.pytorch.executorch

class EValue private constructor(private val tensor: Tensor) {
  fun toTensor(): Tensor = tensor

  companion object {
    @JvmStatic
    fun from(tensor: Tensor): EValue = EValue(tensor)
  }
}
