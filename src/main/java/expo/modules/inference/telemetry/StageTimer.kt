package expo.modules.inference.telemetry

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/**
 * Stage timer. Keeps elapsed wall-clock time per [Stage], backed by a [ConcurrentHashMap]:
 * totals via [add], overwrites via [record], and timed blocks via [time] and [timeSuspending].
 */
class StageTimer {
  /** Recorded durations per stage; copy via [snapshot]. */
  private val elapsed = ConcurrentHashMap<Stage, Long>()

  /** Overwrite the recorded duration for [stage]. Used by [time] and [timeSuspending]. */
  fun record(
    stage: Stage,
    durationMs: Long,
  ) {
    // A stage timed twice keeps only the last duration.
    elapsed[stage] = durationMs
  }

  /** Add [durationMs] to [stage]'s running total. */
  fun add(
    stage: Stage,
    durationMs: Long,
  ) {
    // The merge is atomic, so concurrent adds all count. The first add stores durationMs as is.
    elapsed.merge(stage, durationMs) { old, new -> old + new }
  }

  /** Time [block] for the given stage and return its result. */
  inline fun <T> time(
    stage: Stage,
    block: () -> T,
  ): T {
    // Monotonic clock, so wall-clock changes can't skew the duration.
    val start = SystemClock.elapsedRealtime()
    return try {
      block()
    } finally {
      // Runs even when block throws, so a failed stage still gets a timing.
      record(stage, SystemClock.elapsedRealtime() - start)
    }
  }

  /** Copy of the timings, keyed by each stage's [Stage.key]. */
  fun snapshot(): Map<String, Long> = elapsed.mapKeys { (s, _) -> s.key }

  /**
   * Time a suspending block for the given stage.
   *
   * @param block the suspending work to time; its result is returned.
   */
  suspend inline fun <T> timeSuspending(
    stage: Stage,
    block: suspend () -> T,
  ): T {
    val start = SystemClock.elapsedRealtime()
    return try {
      // Time spent suspended counts toward the stage. Cancellation still reaches the finally
      // block.
      block()
    } finally {
      record(stage, SystemClock.elapsedRealtime() - start)
    }
  }

  /** Current recorded duration for [stage], or null if it never ran. */
  operator fun get(stage: Stage): Long? = elapsed[stage]
}
