/*
 * Spreads REQUIRED_FRAMES timestamps evenly across a clip, converting milliseconds to
 * microseconds.
 */
package expo.modules.inference.pipeline

object FrameTimestamps {
    fun forDuration(durationMs: Int): List<Long> {
        // Example: durationMs 2401 gives (2400 / 24) * 1000 = 100000 µs, so the last timestamp is
        // 2400000.
        val interval = (durationMs.toFloat() - 1) / (REQUIRED_FRAMES - 1) * 1000f
        return List(REQUIRED_FRAMES) { (it * interval).toLong() }
    }
}
