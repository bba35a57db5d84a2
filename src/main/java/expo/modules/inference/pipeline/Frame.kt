/*
 * Holds one extracted video frame with its bitmap, timestamp, detection counts and per-stage
 * millisecond timings.
 */
package expo.modules.inference.pipeline

import android.graphics.Bitmap

/**
 * FrameTimestamps.forDuration returns exactly this many timestamps per clip.
 */
const val REQUIRED_FRAMES = 25

data class Frame(
    val bitmap: Bitmap,
    val timestampUs: Long,
    val personCount: Int = 0,
    val childCount: Int = 0,
    val adultCount: Int = 0,
    val woodenRulerCount: Int = 0,
    val dx: Int = 0,
    val dy: Int = 0,
    val extractMs: Long = 0,
    val preprocessMs: Long = 0,
    val forwardMs: Long = 0,
    val postprocessMs: Long = 0,
)
