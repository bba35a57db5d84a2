package expo.modules.inference

import expo.modules.inference.pipeline.PipelineError

/**
 * Phases of the execution lifecycle tracked by [ExecutionState].
 */
enum class ExecutionPhase {
    IDLE,
    MEMORY_CHECK,
    VALIDATING,
    INFERRING,
    DISPOSED;

    /**
     * Only INFERRING maps to INFERENCE_FAILED, and every other phase, even IDLE, maps to
     * VALIDATION_FAILED.
     */
    internal val genericError: PipelineError
        get() = if (this == INFERRING) PipelineError.INFERENCE_FAILED else PipelineError.VALIDATION_FAILED
}
