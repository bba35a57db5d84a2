/*
 * Checks when ModelAssets reuses a staged model file. canReuseStaged needs matching sizes and a
 * stored pin equal to the bundled one, and a null pin never matches. When no APK asset can restage
 * the file, resolvePath returns only a copy that passes this check and throws
 * FileNotFoundException otherwise. allModelsReady turns false once one model fails.
 */
package expo.modules.inference.model

import android.content.Context
import expo.modules.inference.Fixtures
import expo.modules.inference.Fixtures.context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class ModelAssetsTest {
  private val asset = ModelAsset.VALIDATION
  private val staged = File(context.filesDir, asset.fileName)
  private val pins = context.getSharedPreferences("ml_model_pins", Context.MODE_PRIVATE)

  @Test
  fun reuseNeedsTheRightSizeAndTheBundledPin() {
    assertTrue(canReuseStaged(10, 10, "pin", "pin"))
    assertFalse(canReuseStaged(9, 10, "pin", "pin"))
    assertFalse(canReuseStaged(10, 10, null, "pin"))
    assertFalse(canReuseStaged(10, 10, "other", "pin"))
  }

  @Test
  fun aStagedFileIsReusedWithoutTheApkAsset() {
    Fixtures.stageModels()
    assertEquals(staged.absolutePath, ModelAssets.resolvePath(context, asset))
    assertTrue(ModelAssets.allModelsReady(context))
  }

  @Test
  fun withNoPinOrTheWrongSizeItIsStagedAgainAndAMissingAssetIsNotReady() {
    Fixtures.stageModels()
    pins.edit().remove(asset.fileName).commit()
    assertThrows(FileNotFoundException::class.java) { ModelAssets.resolvePath(context, asset) }
    assertFalse(ModelAssets.allModelsReady(context))

    Fixtures.stageModels()
    // One byte short of expectedBytes while the pin is still stored.
    RandomAccessFile(staged, "rw").use { it.setLength(asset.expectedBytes - 1) }
    assertThrows(FileNotFoundException::class.java) { ModelAssets.resolvePath(context, asset) }
  }
}
