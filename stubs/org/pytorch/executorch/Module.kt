// Stand-in for the ExecuTorch runtime (org.pytorch:executorch-android), which is not served and
// whose native runtime does not load on a JVM. It runs no model: a model is played by a function
// from inputs to outputs that the caller puts into [programs], keyed by the model file's name.
package org.pytorch.executorch

import java.io.File
import java.util.concurrent.ConcurrentHashMap

class Module private constructor(private val program: (Array<out EValue>) -> Array<EValue>) {
  private var destroyed = false

  fun loadMethod(methodName: String): Int {
    check(!destroyed) { "Module destroyed" }
    require(methodName == "forward") { "No method $methodName" }
    return 0
  }

  fun forward(vararg inputs: EValue): Array<EValue> {
    check(!destroyed) { "Module destroyed" }
    return program(inputs)
  }

  fun destroy() {
    destroyed = true
  }

  companion object {
    /** The function that plays each model, by model file name. */
    @JvmField
    val programs: MutableMap<String, (Array<out EValue>) -> Array<EValue>> = ConcurrentHashMap()

    @JvmStatic
    fun load(modelPath: String, loadMode: Int): Module {
      val file = File(modelPath)
      if (!file.isFile) throw RuntimeException("Model file not found: $modelPath")
      val program = programs[file.name] ?: throw RuntimeException("Cannot load program ${file.name}")
      return Module(program)
    }
  }
}
