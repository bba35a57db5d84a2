/*
 * Checks how FrameCache owns its bitmaps. Storing a new clip evicts the old one, but a clip marked
 * by beginProcessing is not recycled until endProcessing names that same clip. release recycles
 * only the named clip and reports whether it held one. clear recycles everything, deferred frames
 * included.
 */
package expo.modules.inference.pipeline

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameCacheTest {
  private val cache = FrameCache()

  private fun frames() = List(2) { Frame(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), it.toLong()) }

  private fun List<Frame>.recycled() = all { it.bitmap.isRecycled }

  @Test
  fun evictingTheClipInProcessingDefersRecyclingUntilItEnds() {
    val first = frames()
    cache.store("a", first)
    cache.beginProcessing("a")
    cache.store("b", frames())
    assertFalse(first.any { it.bitmap.isRecycled })
    // Ending another clip's processing does not free the deferred frames of clip a.
    cache.endProcessing("b")
    assertFalse(first.any { it.bitmap.isRecycled })
    cache.endProcessing("a")
    assertTrue(first.recycled())
  }

  @Test
  fun releaseOfAnotherClipChangesNothing() {
    val kept = frames()
    cache.store("a", kept)
    assertFalse(cache.release("b"))
    assertEquals(kept, cache.frames("a"))
    assertTrue(cache.release("a"))
    assertTrue(kept.recycled())
  }

  @Test
  fun clearRecyclesDeferredFramesToo() {
    val deferred = frames()
    val current = frames()
    cache.store("a", deferred)
    cache.beginProcessing("a")
    cache.store("b", current)
    cache.clear()
    assertTrue(deferred.recycled() && current.recycled())
    assertEquals(null, cache.frames("b"))
  }
}
