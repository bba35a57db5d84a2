package expo.modules.inference.telemetry

/** The instrumented stages the pipeline measures. */
enum class Stage(
  /** The key this stage reports its timing under. */
  val key: String,
) {
  /** Memory check. */
  MEMORY_CHECK("memoryCheckMs"),

  /** Frame extraction. */
  FRAME_EXTRACTION("frameExtractionMs"),

  /** Loading the validation model. */
  VALIDATION_LOAD("validationLoadMs"),

  /** Running validation. */
  VALIDATION_EXECUTE("validationExecuteMs"),

  /** Loading the inference model. */
  INFERENCE_LOAD("inferenceLoadMs"),

  /** Running inference. */
  INFERENCE_EXECUTE("inferenceExecuteMs");

  /** The stage name, lowercased (the timing [key] is camelCase). */
  val analyticsName: String get() = name.lowercase()
}
