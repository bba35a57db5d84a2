package expo.modules.inference

import android.content.Context
import android.util.Log
import expo.modules.inference.memory.DeviceSnapshot
import expo.modules.inference.memory.MemoryProbe
import expo.modules.inference.model.ModelAssets
import expo.modules.inference.pipeline.FrameCache
import expo.modules.inference.pipeline.InferencePipeline
import expo.modules.inference.pipeline.PipelineError
import expo.modules.inference.pipeline.PipelineException
import expo.modules.inference.pipeline.ValidationPipeline
import expo.modules.inference.telemetry.InvocationContext
import expo.modules.inference.telemetry.Stage
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * The u6a inference module. It exposes the asynchronous lifecycle functions and
 * routes each stage onto the [ExecutionState] machine and the
 * [ValidationPipeline] / [InferencePipeline].
 *
 * Cancellation: every stage runs a coroutine on a cancellable [scope]; cancel()
 * and the Activity/intent/module lifecycle hooks cancel that scope and dispose
 * the per-call [ValidationPipeline]. State is then forced back to Idle.
 */
class InferenceModule : Module() {

  private val state = ExecutionState()
  private val frameCache = FrameCache()

  private var scope: CoroutineScope = newScope()
  private var validationPipeline: ValidationPipeline? = null

  // Diagnostics for the most recent stage; read via getLastDiagnostics.
  @Volatile private var lastDiagnostics: Map<String, Any?> = emptyMap()

  private companion object {
    const val TAG = "[u6a]InferenceModule"
    const val STATUS_READY = "READY"
    const val STATUS_MODEL_NOT_READY = "MODEL_NOT_READY"
    val JOB_NAME = CoroutineName("u6a-inference")
  }

  /**
   * SupervisorJob keeps one failed stage coroutine from cancelling the scope's other children.
   */
  private fun newScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + JOB_NAME)

  private fun parseReason(raw: String): CancellationReason =
    try {
      // valueOf needs an exact, case-sensitive constant name. Any other string falls back to
      // USER_CANCELLED.
      CancellationReason.valueOf(raw)
    } catch (error: IllegalArgumentException) {
      CancellationReason.USER_CANCELLED
    }

  private fun requireContext(): Context =
    appContext.reactContext ?: throw PipelineException(PipelineError.CANCELLED, "React context unavailable")

  override fun definition() = ModuleDefinition {
    Name("InferenceModule")

    // Readiness probe: READY once every model asset is ready.
    AsyncFunction("getStatus") {
      if (ModelAssets.allModelsReady(requireContext())) STATUS_READY else STATUS_MODEL_NOT_READY
    }

    // Device snapshot: RAM, ABIs, API level, cores, thermal status and storage.
    AsyncFunction("getDeviceSnapshot") {
      val snapshot = DeviceSnapshot.capture(requireContext())
      mapOf(
        "totalRamMb" to snapshot.totalRamMb,
        "availRamMb" to snapshot.availRamMb,
        "abis" to snapshot.abis,
        "apiLevel" to snapshot.apiLevel,
        "cpuCores" to snapshot.cpuCores,
        "thermalStatus" to snapshot.thermalStatus,
        "availStorageMb" to snapshot.availStorageMb
      )
    }

    // Memory probe: available memory against threshold and headroom.
    AsyncFunction("probeMemory") {
      val reading = MemoryProbe(requireContext()).read()
      mapOf(
        "availMb" to reading.availMb,
        "totalMb" to reading.totalMb,
        "thresholdMb" to reading.thresholdMb,
        "headroomMb" to reading.headroomMb,
        "javaHeadroomMb" to reading.javaHeadroomMb,
        "sufficient" to reading.sufficient
      )
    }

    // Diagnostics recorded by the most recent stage.
    AsyncFunction("getLastDiagnostics") {
      lastDiagnostics
    }

    // Explicit cache release for a clip the app discards.
    Function("releaseFrames") { videoUri: String ->
      try {
        if (frameCache.release(videoUri)) {
          Log.i(TAG, "Released cached frames for a discarded clip")
        }
        // Returning Unit makes the function yield nothing. Failures are logged and never thrown to
        // the caller.
        Unit
      } catch (error: Throwable) {
        Log.w(TAG, "releaseFrames failed: ${error.message}")
      }
    }

    AsyncFunction("validate") { videoUri: String, options: CallOptions, promise: Promise ->
      runStage(promise, ExecutionPhase.VALIDATING, videoUri, options) { ctx ->
        val pipeline = ValidationPipeline(requireContext(), frameCache).also { validationPipeline = it }
        // beginProcessing and endProcessing bracket the run in a finally block, so the clip is
        // unmarked even when the run throws or is cancelled.
        frameCache.beginProcessing(videoUri)
        try {
          val result = pipeline.run(videoUri, options.timeoutMs, ctx.timer, ctx::recordDroppedFrame)
          mapOf(
            "personCount" to result.counts.personCount,
            "childCount" to result.counts.childCount,
            "adultCount" to result.counts.adultCount,
            "rulerCount" to result.counts.rulerCount,
            "frameCount" to result.frames.size,
            "timings" to ctx.timings(),
            "modelVersion" to result.modelVersion
          )
        } finally {
          frameCache.endProcessing(videoUri)
          // The reference is cleared once the run finishes, so a later tearDown does not dispose a
          // pipeline that has already finished; a newer stage's pipeline is left in place.
          if (validationPipeline === pipeline) validationPipeline = null
        }
      }
    }

    AsyncFunction("infer") { videoUri: String, options: CallOptions, promise: Promise ->
      runStage(promise, ExecutionPhase.INFERRING, videoUri, options) { ctx ->
        val frames = frameCache.frames(videoUri)
        // Null and an empty list are rejected alike. infer only works on frames that validate has
        // already cached for this URI.
        if (frames.isNullOrEmpty()) {
          throw PipelineException(PipelineError.FRAMES_UNAVAILABLE, "No cached frames for this clip; run validate() first")
        }
        frameCache.beginProcessing(videoUri)
        try {
          val result = InferencePipeline(requireContext()).run(frames, options.timeoutMs, ctx.timer)
          mapOf(
            "weight" to result.weight,
            "height" to result.height,
            "headCircumference" to result.headCircumference,
            "chestCircumference" to result.chestCircumference,
            "muac" to result.muac,
            "timings" to ctx.timings(),
            "modelVersion" to result.modelVersion
          )
        } finally {
          frameCache.endProcessing(videoUri)
        }
      }
    }

    // Cached frames are kept on cancel, so infer can still use frames from an earlier validate.
    AsyncFunction("cancel") { reason: String ->
      tearDown(parseReason(reason), releaseFrames = false)
    }

    // Unlike cancel, this also clears every cached frame and then disposes the state machine.
    AsyncFunction("dispose") {
      tearDown(CancellationReason.USER_CANCELLED, releaseFrames = true)
      state.dispose()
    }

    // Lifecycle wiring: tear down the running stage on Activity destruction,
    // a new intent, or module teardown.
    OnActivityDestroys {
      tearDown(CancellationReason.ACTIVITY_DESTROYED, releaseFrames = true)
    }
    OnNewIntent {
      tearDown(CancellationReason.NEW_INTENT, releaseFrames = true)
    }
    OnDestroy {
      tearDown(CancellationReason.ACTIVITY_DESTROYED, releaseFrames = true)
      state.dispose()
    }
  }

  /**
   * Run [block] as a guarded stage on the cancellable scope:
   *  - any begin while busy cancels the prior context;
   *  - the result or classified error settles the Promise via [SettleOnce];
   *  - the state is always ended for this job.
   */
  private fun runStage(
    promise: Promise,
    phase: ExecutionPhase,
    videoUri: String,
    options: CallOptions,
    block: suspend (InvocationContext) -> Map<String, Any?>
  ) {
    val settle = SettleOnce(promise)
    val ctx = InvocationContext(requireContext(), options.invocationId)
    val errorCode = phase.genericError.code

    // A missing timeout is rejected up front with the stage's generic error.
    if (options.timeoutMs <= 0) {
      settle.reject(errorCode, "timeoutMs must be supplied by the caller", null)
      return
    }

    // A stage already running is cancelled before the new one begins.
    if (state.isBusy) {
      // Frames are kept here (releaseFrames = false), so frames cached by validate stay available
      // to a following infer.
      tearDown(CancellationReason.USER_CANCELLED, releaseFrames = false)
    }

    // If begin throws, the Promise is rejected and nothing is launched, so there is no end() call
    // to pair with it.
    val invocationId = try {
      state.begin(phase, videoUri)
    } catch (error: PipelineException) {
      // An exception without a message is rejected with its error code as the message.
      settle.reject(error.error.code, error.message ?: error.error.code, error)
      return
    }

    scope.launch {
      try {
        ctx.recordMemory(ctx.timer.time(Stage.MEMORY_CHECK) { MemoryProbe(requireContext()).read() })
        val result = block(ctx)
        lastDiagnostics = ctx.toDiagnostics()
        settle.resolve(result)
      } catch (error: CancellationException) {
        // Cooperative cancellation: the classified reason is the one recorded
        // when this context was superseded, rejected as CANCELLED.
        val reason = state.consumeCancellation() ?: CancellationReason.INTERNAL_ERROR
        ctx.recordCancellation(reason)
        lastDiagnostics = ctx.toDiagnostics()
        settle.reject(PipelineError.CANCELLED.code, "Cancelled: ${reason.analyticsName}", null)
        // The CancellationException is rethrown after settling, so the coroutine still completes
        // as cancelled rather than as normally finished.
        throw error
      } catch (error: PipelineException) {
        if (error.error == PipelineError.VALIDATION_TIMEOUT ||
          error.error == PipelineError.INFERENCE_TIMEOUT
        ) {
          ctx.recordCancellation(CancellationReason.TIMEOUT)
        }
        lastDiagnostics = ctx.toDiagnostics()
        // The underlying cause is passed on when one exists; otherwise the PipelineException
        // itself is passed.
        settle.reject(error.error.code, error.message ?: error.error.code, error.cause ?: error)
      } catch (error: Throwable) {
        // Any other throwable still settles the Promise, classified as a native
        // internal failure for the active stage.
        ctx.recordCancellation(CancellationReason.INTERNAL_ERROR)
        lastDiagnostics = ctx.toDiagnostics()
        settle.reject(errorCode, error.message ?: "Unexpected native failure", error)
      } finally {
        // State is ended with this stage's own invocationId, and this runs on success, failure and
        // cancellation alike.
        state.end(invocationId)
        // Settle if no path above did, so the caller's promise never dangles.
        settle.rejectIfUnsettled(PipelineError.CANCELLED.code, "Stage ended without a result")
      }
    }
  }

  /**
   * Cancel any in-flight stage and return to Idle: dispose the per-call
   * pipeline, swap in a fresh scope and cancel the old one.
   */
  private fun tearDown(reason: CancellationReason, releaseFrames: Boolean) {
    // The reason is recorded before the scope is cancelled, so the cancelled coroutine's catch
    // block can read it through consumeCancellation.
    state.markCancelled(reason)
    validationPipeline?.dispose()
    validationPipeline = null
    // The old scope is captured and replaced before it is cancelled, so a stage launched right
    // after this call runs on the fresh scope and is not caught by the cancellation.
    val cancelledScope = scope
    scope = newScope()
    cancelledScope.cancel(CancellationException("Cancelled: ${reason.analyticsName}"))
    if (releaseFrames) frameCache.clear()
    state.forceIdle()
  }
}
