/*
 * Closed set of failure codes for the screening pipeline; each constant's code string is exactly
 * its own name.
 */
package expo.modules.inference.pipeline

internal enum class PipelineError(val code: String) {
    MODEL_NOT_READY("MODEL_NOT_READY"),
    VALIDATION_FAILED("VALIDATION_FAILED"),
    VALIDATION_TIMEOUT("VALIDATION_TIMEOUT"),
    VALIDATION_INSUFFICIENT_FRAMES("VALIDATION_INSUFFICIENT_FRAMES"),
    INFERENCE_FAILED("INFERENCE_FAILED"),
    INFERENCE_TIMEOUT("INFERENCE_TIMEOUT"),
    FRAMES_UNAVAILABLE("FRAMES_UNAVAILABLE"),
    BUSY("BUSY"),
    CANCELLED("CANCELLED")
}
