package expo.modules.inference.pipeline

/**
 * Quantized counts across sampled frames.
 *
 * A detector that flickers on or off for one sampled frame must not move a count.
 *
 * Each quantized count is the MODE; on a tie the value seen first wins, and no frames
 * yield 0.
 */
object CountAggregator {
  fun aggregate(frames: List<Frame>): ValidationCounts = ValidationCounts(
    personCount = mode(frames) { it.personCount },
    childCount = mode(frames) { it.childCount },
    adultCount = mode(frames) { it.adultCount },
    rulerCount = mode(frames) { it.woodenRulerCount },
  )

  private fun mode(frames: List<Frame>, select: (Frame) -> Int): Int {
    // eachCount keeps keys in first-seen order, which lets a tie keep the earlier value: 2,3,3,2
    // gives {2=2, 3=2} and returns 2.
    val histogram = frames.groupingBy(select).eachCount()
    val best = histogram.entries.maxWithOrNull(
      compareBy<Map.Entry<Int, Int>> { it.value }, // higher frequency wins; ties keep the first seen
    )
    // No frames give an empty histogram and a null best, hence 0.
    return best?.key ?: 0
  }
}
