/*
 * Checks Nms on small hand-built prediction tensors. Rows at or above the confidence cut survive,
 * and a lower-scored box is suppressed only when its overlap with a kept box exceeds the IoU
 * threshold. The output is padded with zero rows up to maxDet. postprocess keeps only rows scored
 * above zero and turns centre boxes into corners.
 */
package expo.modules.inference.tensor

import expo.modules.inference.Fixtures.tensor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.pytorch.executorch.Tensor

class NmsTest {
  /** Rows of (x, y, w, h, objectness, one class score). */
  private fun predictions(vararg rows: FloatArray) =
    tensor(longArrayOf(1, rows.size.toLong(), 6), *rows.flatMap { it.asList() }.toFloatArray())

  /**
   * Column 4 of each output row holds the kept confidence.
   */
  private fun scores(out: Tensor) = out.dataAsFloatArray.toList().chunked(6).map { it[4] }

  @Test
  fun theConfidenceCutIsInclusive() {
    val out = Nms.nms(
      predictions(floatArrayOf(10f, 10f, 4f, 4f, 1f, 0.5f), floatArrayOf(100f, 100f, 4f, 4f, 1f, 0.49f)),
      Pair(416, 416), 3, 0.5f, 0.65f,
    )
    // 0.5 meets the 0.5 cut and 0.49 does not; the third row is padding up to maxDet 3.
    assertEquals(listOf(0.5f, 0f, 0f), scores(out))
  }

  @Test
  fun overlapAboveTheThresholdIsSuppressedAndExactlyAtItBothStay() {
    // Boxes 0..4 and 1..5 along x: IoU 3/5 = 0.6.
    val pair = predictions(floatArrayOf(2f, 2f, 4f, 4f, 1f, 0.9f), floatArrayOf(3f, 2f, 4f, 4f, 1f, 0.8f))
    // IoU 0.6 exceeds 0.59, so the 0.8 box goes; at a threshold of 0.6 it is not above, and both
    // boxes stay.
    assertEquals(listOf(0.9f, 0f), scores(Nms.nms(pair, Pair(512, 512), 2, 0.5f, 0.59f)))
    assertEquals(listOf(0.9f, 0.8f), scores(Nms.nms(pair, Pair(512, 512), 2, 0.5f, 0.6f)))
  }

  @Test
  fun theOutputIsPaddedToBatchTimesMaxDetRows() {
    val out = Nms.nms(predictions(floatArrayOf(10f, 10f, 4f, 4f, 1f, 0.9f)), Pair(416, 416), 20, 0.5f, 0.65f)
    assertArrayEquals(longArrayOf(1, 20, 6), out.shape())
    // The kept row leaves the box in centre form, unlike postprocess.
    assertArrayEquals(floatArrayOf(10f, 10f, 4f, 4f, 0.9f, 0f), out.dataAsFloatArray.copyOf(6), 0f)
  }

  @Test
  fun postprocessDropsRowsScoredNotAboveZeroAndConvertsToCorners() {
    val rows = floatArrayOf(
      10f, 20f, 4f, 6f, 0.7f, 2f,
      1f, 1f, 1f, 1f, 0f, 1f,
      1f, 1f, 1f, 1f, Float.NaN, 1f,
    )
    val out = Nms.postprocess(tensor(longArrayOf(3, 6), *rows), true)
    assertArrayEquals(longArrayOf(1, 6), out.shape())
    // Centre (10, 20) with size 4 by 6 gives corners 8, 17, 12, 23. The rows scored 0 and NaN are
    // dropped, leaving shape [1, 6].
    assertArrayEquals(floatArrayOf(8f, 17f, 12f, 23f, 0.7f, 2f), out.dataAsFloatArray, 0f)
  }
}
