package expo.modules.inference

import expo.modules.inference.pipeline.PipelineError
import expo.modules.inference.pipeline.PipelineException

/**
 * Thread-safe container for the pipeline execution lifecycle.
 */
class ExecutionState {
  private val lock = Any()

  private var phase: ExecutionPhase = ExecutionPhase.IDLE

  /**
   * Bumped by begin, dispose and forceIdle, so end() from an older run cannot reset a newer one.
   */
  private var epoch: Long = 0L

  private var pendingCancellation: CancellationReason? = null
  private var activeUri: String? = null

  /**
   * Transitions from [ExecutionPhase.IDLE] to a busy phase.
   * Returns the epoch of this run. Throws if currently busy or disposed.
   */
  fun begin(nextPhase: ExecutionPhase, videoUri: String?): Long = synchronized(lock) {
    if (phase == ExecutionPhase.DISPOSED) {
      throw PipelineException(
        PipelineError.CANCELLED,
        "Inference module has been disposed"
      )
    }
    if (phase != ExecutionPhase.IDLE) {
      throw PipelineException(
        PipelineError.BUSY,
        "Pipeline is busy in $phase"
      )
    }
    phase = nextPhase
    activeUri = videoUri
    // Drops a cancellation that was marked while idle or left over from the last run.
    pendingCancellation = null
    epoch++
    epoch
  }

  /**
   * Resets to IDLE if [jobEpoch] matches the current run.
   * No-op if the state was already transitioned back or module is disposed.
   */
  fun end(jobEpoch: Long) = synchronized(lock) {
    if (phase == ExecutionPhase.DISPOSED) return@synchronized
    // If run 3 ends after forceIdle (epoch 4) and a new begin (epoch 5), end(3) changes nothing.
    if (jobEpoch != epoch) return@synchronized
    phase = ExecutionPhase.IDLE
    activeUri = null
  }

  /**
   * Read and cleared under one lock, so each reason is reported once.
   */
  fun consumeCancellation(): CancellationReason? = synchronized(lock) {
    val r = pendingCancellation
    pendingCancellation = null
    r
  }

  fun markCancelled(reason: CancellationReason) = synchronized(lock) {
    pendingCancellation = reason
  }

  val currentPhase: ExecutionPhase
    get() = synchronized(lock) { phase }

  val isBusy: Boolean
    get() = synchronized(lock) { phase != ExecutionPhase.IDLE && phase != ExecutionPhase.DISPOSED }

  /**
   * Permanently transitions to [ExecutionPhase.DISPOSED].
   * Once disposed, all future [begin] calls throw [PipelineException].
   */
  fun dispose() = synchronized(lock) {
    // No method leaves DISPOSED, and the epoch bump also invalidates runs still in flight.
    phase = ExecutionPhase.DISPOSED
    activeUri = null
    epoch++
  }

  /**
   * Force-resets to [ExecutionPhase.IDLE] unless the module is disposed.
   */
  fun forceIdle() = synchronized(lock) {
    if (phase == ExecutionPhase.DISPOSED) return@synchronized
    phase = ExecutionPhase.IDLE
    activeUri = null
    epoch++
  }
}
