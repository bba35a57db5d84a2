/*
 * Prepares bitmaps for model input. Portrait frames are given a quarter turn to landscape, then
 * either stretched to a fixed size or letterboxed into a 416x416 padded square. The rotate and
 * scale helpers return the input object itself when no work is needed, while letterboxing always
 * builds a new bitmap.
 */
package expo.modules.inference.tensor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import kotlin.math.min
import kotlin.math.round

internal object ImageUtils {
  const val INPUT_WIDTH = 416
  const val INPUT_HEIGHT = 416
  const val ESTIMATION_INPUT_WIDTH = 480
  const val ESTIMATION_INPUT_HEIGHT = 270
  private const val IMAGE_ROTATION_DEGREES = -90f

  fun rotatePortraitToLandscape(bitmap: Bitmap): Bitmap {
    // Square and landscape bitmaps are returned unchanged. Only taller-than-wide ones are rotated,
    // so 480x640 comes back as 640x480.
    if (bitmap.height <= bitmap.width) {
      return bitmap
    }

    val matrix = Matrix()
    matrix.postRotate(IMAGE_ROTATION_DEGREES)
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
  }

  fun scaleBitmapToSize(bitmap: Bitmap, outWidth: Int, outHeight: Int, filter: Boolean = true): Bitmap {
    // When the size already matches, the same object is returned and no copy is made.
    if (bitmap.width == outWidth && bitmap.height == outHeight) {
      return bitmap
    }

    return Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, filter)
  }

  val LETTERBOX_COLOR: Int = Color.rgb(114, 114, 114)

  /**
   * dx and dy are the right and bottom padding in pixels of the 416x416 result.
   */
  data class Letterboxed(val bitmap: Bitmap, val dx: Int, val dy: Int)

  fun letterboxBitmap(bitmap: Bitmap, backgroundColor: Int): Letterboxed {
    val width = bitmap.width
    val height = bitmap.height

    // Fits the image into 416x416 keeping its aspect ratio. For 640x480, r = 0.65, the resize is
    // 416x312, dx = 0 and dy = 104.
    val r = min(INPUT_WIDTH / width.toFloat(), INPUT_HEIGHT / height.toFloat())
    val resizedWidth = round(width * r).toInt()
    val resizedHeight = round(height * r).toInt()

    val resized = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true)

    // The side that limits r scales to 416, so its padding is 0.
    val dx = INPUT_WIDTH - resizedWidth
    val dy = INPUT_HEIGHT - resizedHeight

    // The image sits in the top-left corner; all padding goes to the right and bottom
    val padded = Bitmap.createBitmap(resizedWidth + dx, resizedHeight + dy, Bitmap.Config.ARGB_8888)
    padded.eraseColor(backgroundColor)

    Canvas(padded).apply {
      drawBitmap(resized, 0f, 0f, null)
    }

    // createScaledBitmap can hand back the source when the sizes already match. Recycling it then
    // would destroy the caller's bitmap.
    if (resized !== bitmap) resized.recycle()

    return Letterboxed(padded, dx, dy)
  }
}
