/*
 * Checks ValidationPipeline.dispose while forward is blocked inside the model. The scripted model
 * holds its frame on a latch, and the test disposes from its own thread. It then expects
 * validatorModule still to be set and, once the latch opens, the pass on the other thread to
 * return output.
 */
package expo.modules.inference.pipeline

import expo.modules.inference.Fixtures
import expo.modules.inference.model.ModelAsset
import expo.modules.inference.model.ModelAssets
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pytorch.executorch.Module
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ValidationPipelineTest {
  @Test
  fun disposeLeavesTheModuleToAForwardPassInFlight() {
    Fixtures.stageModels()
    val release = CountDownLatch(1)
    val entered = Fixtures.holdValidation(release)
    val pipeline = ValidationPipeline(Fixtures.context, FrameCache())
    pipeline.validatorModule = Module.load(ModelAssets.resolvePath(Fixtures.context, ModelAsset.VALIDATION), 1)
    var output: Any? = null
    val forward = thread { output = runBlocking { pipeline.forward(Fixtures.SCENE) } }
    assertTrue(entered.await(10, TimeUnit.SECONDS))

    pipeline.dispose()
    assertNotNull("module destroyed mid-forward", pipeline.validatorModule)
    release.countDown()
    forward.join()
    assertNotNull(output)
  }
}
