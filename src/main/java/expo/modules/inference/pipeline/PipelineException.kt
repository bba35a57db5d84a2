package expo.modules.inference.pipeline

/**
 * Exception raised by the screening pipeline.
 * Carries the closed [PipelineError] code.
 */
internal class PipelineException(
    val error: PipelineError,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
