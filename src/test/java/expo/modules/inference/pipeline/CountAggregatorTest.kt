/*
 * Checks that CountAggregator takes each count separately as its most frequent value across
 * frames, that a tie keeps the value seen first, and that an empty list gives all zeros.
 */
package expo.modules.inference.pipeline

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountAggregatorTest {
  private val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

  private fun frame(people: Int, children: Int, adults: Int, rulers: Int) =
    Frame(bitmap, 0, people, children, adults, rulers)

  @Test
  fun eachCountIsTheModeAndATieKeepsTheFirstSeen() {
    val counts = CountAggregator.aggregate(
      listOf(frame(2, 1, 3, 0), frame(3, 1, 3, 1), frame(3, 0, 1, 1), frame(2, 2, 1, 0)),
    )
    // People: 2 and 3 tie, and 2 came first. Children: 1 appears twice. Adults: 3 and 1 tie, and 3
    // came first. Rulers: 0 and 1 tie, and 0 came first.
    assertEquals(ValidationCounts(personCount = 2, childCount = 1, adultCount = 3, rulerCount = 0), counts)
    assertEquals(1, CountAggregator.aggregate(listOf(frame(0, 0, 0, 0), frame(0, 0, 0, 1), frame(0, 0, 0, 1))).rulerCount)
  }

  @Test
  fun noFramesGiveZero() {
    assertEquals(ValidationCounts(0, 0, 0, 0), CountAggregator.aggregate(emptyList()))
  }
}
