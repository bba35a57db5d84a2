package expo.modules.inference.telemetry

import android.content.Context
import android.util.Log
import expo.modules.inference.CancellationReason
import expo.modules.inference.memory.DeviceSnapshot
import expo.modules.inference.memory.MemoryProbe
import expo.modules.inference.memory.MemoryReading
import expo.modules.inference.model.ModelAsset
import expo.modules.inference.model.ModelAssets
import java.util.Collections

/**
 * Mutable bag of measurements one invocation accumulates: the timer, dropped frames, the last
 * memory reading and the cancellation reason. Reported through [toDiagnostics].
 *
 * [droppedFrames] is a synchronized list and [timer] is backed by a concurrent map. Stays a class
 * (never a data class): value equality would conflate invocations.
 *
 * @param context used to capture the device snapshot.
 * @param invocationId the id stamped on this invocation.
 */
class InvocationContext(
  private val context: Context,
  val invocationId: String,
) {
  /** Per-call stage timers, folded into [toDiagnostics] on report. */
  val timer: StageTimer = StageTimer()

  /** Reasons for dropped frames. Synchronized: callers may race via [recordDroppedFrame]. */
  private val droppedFrames: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

  /** Captured lazily on first use. */
  private val device: DeviceSnapshot by lazy { DeviceSnapshot.capture(context) }

  /** Why the invocation stopped early; null if it was never cancelled. */
  private var cancellationReason: CancellationReason? = null

  /** Last memory reading recorded via [recordMemory]. */
  private var lastMemoryReading: MemoryReading? = null

  /**
   * Record the cancellation reason so it surfaces in [toDiagnostics].
   *
   * @param reason why the invocation stopped.
   */
  fun recordCancellation(reason: CancellationReason) {
    // Later calls overwrite earlier ones, so only the last reason recorded is reported.
    cancellationReason = reason
  }

  /** How many frames this invocation dropped. */
  fun droppedFrameCount(): Int = droppedFrames.size

  /**
   * Remember a dropped frame: count it for telemetry and log it.
   *
   * @param reason why the frame was dropped.
   * @param cause the throwable that made it drop, if any, so the log keeps its trail.
   */
  fun recordDroppedFrame(
    reason: String,
    cause: Throwable?,
  ) {
    // The synchronized list keeps concurrent adds from being lost; the count is its size.
    droppedFrames.add(reason)
    Log.w(TAG, "[$invocationId] dropped frame: $reason", cause)
  }

  /**
   * Remember the latest memory reading for [toDiagnostics].
   *
   * @param reading one memory measurement.
   */
  fun recordMemory(reading: MemoryReading) {
    // Only the latest reading is kept; each call replaces the previous one.
    lastMemoryReading = reading
  }

  /** Immutable view of the stage timings. */
  fun timings(): Map<String, Long> = timer.snapshot()

  /** Assemble the `diagnostics` map from everything accumulated so far. */
  fun toDiagnostics(): Map<String, Any> {
    // Mutable so that optional keys are added below only when they have data; they are left out
    // rather than set to null.
    val map =
      mutableMapOf<String, Any>(
        "invocationId" to invocationId,
        "timings" to timer.snapshot(),
        "droppedFrameCount" to droppedFrames.size,
        "modelVersions" to ModelAsset.entries.map { ModelAssets.versionLabel(it) },
      )
    // The first report triggers the lazy device capture. Tags added here overwrite any base key of
    // the same name.
    map.putAll(device.toTags())
    val frames = droppedFrames.toList() // one copy of the synchronized list
    // The key is left out entirely when no frame was dropped.
    if (frames.isNotEmpty()) map["droppedFrameReasons"] = frames
    // The raw memory reading, with the native and Java headroom floors alongside.
    lastMemoryReading?.let { r ->
      map["memory.avail_mb"] = r.availMb
      map["memory.total_mb"] = r.totalMb
      map["memory.threshold_mb"] = r.thresholdMb
      map["memory.headroom_mb"] = r.headroomMb
      map["memory.java_headroom_mb"] = r.javaHeadroomMb
      map["memory.sufficient"] = r.sufficient
      // These floors are constants, not taken from the reading. They are reported only when a
      // reading exists.
      map["memory.native_floor_mb"] = MemoryProbe.NATIVE_HEADROOM_FLOOR_MB
      map["memory.java_floor_mb"] = MemoryProbe.JAVA_HEADROOM_FLOOR_MB
    }
    // Present only after a cancellation, under the reason's analytics name.
    cancellationReason?.let { map["cancellationReason"] = it.analyticsName }
    return map
  }

  private companion object {
    private const val TAG = "[u6a]Invocation"
  }
}
