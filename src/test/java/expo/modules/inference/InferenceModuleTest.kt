/*
 * Drives InferenceModule through its host definition, as JavaScript would, and checks each
 * function's result or rejection code. Readiness comes from staged models, and memory figures come
 * from a shadowed ActivityManager. Counts and model inputs come from the scripted models, and
 * infer needs frames cached by an earlier validate. Cancellation is checked by cancel, by a second
 * stage, by dispose and by the lifecycle hooks. A test that needs a stage in flight parks it with
 * startHeldValidate, acts, then opens the latch and awaits the promise.
 */
package expo.modules.inference

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import expo.modules.inference.Fixtures.CLIP
import expo.modules.inference.Fixtures.await
import expo.modules.inference.Fixtures.context
import expo.modules.inference.Fixtures.options
import expo.modules.inference.Fixtures.startHeldValidate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReleaseCountingRetriever::class])
class InferenceModuleTest {
  private val module = Fixtures.module()

  /**
   * Takes MiB and shifts it into bytes; total memory is fixed at 4096 MiB.
   */
  private fun setMemory(availMb: Long, thresholdMb: Long) {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply {
      totalMem = 4096L shl 20
      availMem = availMb shl 20
      threshold = thresholdMb shl 20
    })
  }

  @Test
  fun getStatusIsReadyOnlyWithBothModelsStaged() {
    assertEquals("MODEL_NOT_READY", module.await("getStatus").value)
    Fixtures.stageModels()
    assertEquals("READY", module.await("getStatus").value)
  }

  @Test
  fun getDeviceSnapshotReportsMemoryAndApiLevel() {
    setMemory(availMb = 2048, thresholdMb = 300)
    val snapshot = module.await("getDeviceSnapshot").value as Map<*, *>
    assertEquals(4096L, snapshot["totalRamMb"])
    assertEquals(2048L, snapshot["availRamMb"])
    assertEquals(35, snapshot["apiLevel"])
  }

  @Test
  fun probeMemoryIsSufficientOnlyAboveTheNativeFloor() {
    setMemory(availMb = 2000, thresholdMb = 500)
    val reading = module.await("probeMemory").value as Map<*, *>
    // Headroom is available minus threshold: 2000 − 500 = 1500 MiB is enough, while below 900 −
    // 500 = 400 MiB is not. The module's floor therefore lies above 400 and no higher than 1500.
    assertEquals(1500L, reading["headroomMb"])
    assertEquals(true, reading["sufficient"])

    setMemory(availMb = 900, thresholdMb = 500)
    assertEquals(false, (module.await("probeMemory").value as Map<*, *>)["sufficient"])
  }

  @Test
  fun getLastDiagnosticsCarriesTheStageMemoryCheck() {
    // Empty before any stage has run.
    assertEquals(emptyMap<String, Any?>(), module.await("getLastDiagnostics").value)
    Fixtures.ready()
    module.await("validate", CLIP, options())

    val diagnostics = module.await("getLastDiagnostics").value as Map<*, *>
    assertEquals("call-1", diagnostics["invocationId"])
    for (key in listOf("memory.avail_mb", "memory.headroom_mb", "memory.sufficient")) {
      assertTrue(key, diagnostics.containsKey(key))
    }
    assertTrue((diagnostics["timings"] as Map<*, *>).containsKey("memoryCheckMs"))
  }

  @Test
  fun validateCountsPeopleAndRulersOverTheSampledFrames() {
    assertEquals("VALIDATION_FAILED", module.await("validate", CLIP, options(timeoutMs = 0)).code)

    Fixtures.ready()
    var input = floatArrayOf()
    // Records the input's shape followed by its first value.
    Fixtures.playValidation { input = it.shape().map(Long::toFloat).toFloatArray() + it.dataAsFloatArray[0] }
    val result = module.await("validate", CLIP, options()).value as Map<*, *>
    // personCount 2 is the child plus the adult; the ruler is counted on its own, and frameCount
    // is the 25 registered frames.
    assertEquals(listOf(2, 1, 1, 1, 25), listOf("personCount", "childCount", "adultCount", "rulerCount", "frameCount").map { result[it] })
    assertEquals("model_executorch_0_6_0.pte@3.0.0", result["modelVersion"])
    // [1, 3, 416, 416], planar blue first.
    assertArrayEquals(floatArrayOf(1f, 3f, 416f, 416f, 30f), input, 0f)

    // A sampled time the decoder has no frame for is dropped, not fatal.
    Fixtures.registerClip("/clips/cut.mp4", frameCount = 24)
    // With 24 of the 25 sampled frames present, the missing time is dropped, and 24 frames are too
    // few for validate.
    assertEquals("VALIDATION_INSUFFICIENT_FRAMES", module.await("validate", "/clips/cut.mp4", options()).code)
    // The failed run still leaves diagnostics, including the one dropped frame.
    assertEquals(1, (module.await("getLastDiagnostics").value as Map<*, *>)["droppedFrameCount"])
  }

  @Test
  fun validateWithoutTheModelsFails() {
    Fixtures.registerClip()
    // The clip is registered but no model is staged.
    assertEquals("VALIDATION_FAILED", module.await("validate", CLIP, options()).code)
  }

  @Test
  fun inferEstimatesMeasurementsFromTheValidatedFrames() {
    Fixtures.ready()
    // No validate has cached frames for the clip yet, so infer has nothing to read.
    assertEquals("FRAMES_UNAVAILABLE", module.await("infer", CLIP, options()).code)

    var input = floatArrayOf()
    // Records the shape, then the first three values: the first pixel's red, green and blue.
    Fixtures.playInference { input = it.shape().map(Long::toFloat).toFloatArray() + it.dataAsFloatArray.copyOf(3) }
    module.await("validate", CLIP, options())
    val result = module.await("infer", CLIP, options()).value as Map<*, *>
    // The results come back as Floats, in the order playInference emits them.
    assertEquals(listOf(12.5f, 88f, 47f, 50f, 14f), listOf("weight", "height", "headCircumference", "chestCircumference", "muac").map { result[it] })
    assertEquals("v1_multiple_interpolation.pte@1.0.0", result["modelVersion"])
    // [25, 270, 480, 3], RGB.
    assertArrayEquals(floatArrayOf(25f, 270f, 480f, 3f, 10f, 20f, 30f), input, 0f)
  }

  @Test
  fun releaseFramesDropsTheClipsCachedFrames() {
    Fixtures.ready()
    module.await("validate", CLIP, options())
    // Releasing another path leaves CLIP's cached frames in place, so infer still succeeds.
    module.call("releaseFrames", listOf("/clips/other.mp4"))
    assertEquals(null, module.await("infer", CLIP, options()).code)

    module.call("releaseFrames", listOf(CLIP))
    assertEquals("FRAMES_UNAVAILABLE", module.await("infer", CLIP, options()).code)
  }

  @Test
  fun cancelRejectsTheRunningStageWithItsReasonAndKeepsFrames() {
    Fixtures.ready()
    // Caches frames that cancelling the later held run must not drop.
    module.await("validate", CLIP, options())
    val release = CountDownLatch(1)
    val running = module.startHeldValidate(release)
    // Read while the held run is inside the model. The one extra release expected after it ends
    // shows that the cancelled run still released its retriever.
    val releases = ReleaseCountingRetriever.releases.get()

    module.await("cancel", "LOW_MEMORY")
    release.countDown()
    running.await()
    assertEquals("CANCELLED", running.code)
    // The reason passed as LOW_MEMORY appears lower-cased in the message.
    assertEquals("Cancelled: low_memory", running.message)
    assertEquals("retriever released", releases + 1, ReleaseCountingRetriever.releases.get())
    assertEquals(null, module.await("infer", CLIP, options()).code)
  }

  @Test
  fun aSecondStageCancelsTheRunningOne() {
    Fixtures.ready()
    val release = CountDownLatch(1)
    val first = module.startHeldValidate(release)
    // Issued while the first run holds its frame; every frame blocks on the same latch, so neither
    // run finishes before release opens.
    val second = TestPromise().also { module.callAsync("validate", listOf(CLIP, options()), it) }
    release.countDown()
    assertEquals("CANCELLED", first.await().code)
    assertEquals(25, (second.await().value as Map<*, *>)["frameCount"])
  }

  @Test
  fun disposeRefusesEveryLaterStage() {
    Fixtures.ready()
    module.await("dispose")
    val refused = module.await("validate", CLIP, options())
    assertEquals("CANCELLED", refused.code)
    assertEquals("Inference module has been disposed", refused.message)
  }

  @Test
  fun lifecycleHooksCancelTheRunningStage() {
    Fixtures.ready()
    // Each hook is tried against a fresh held run and must cancel it with its own reason.
    for ((hook, reason) in listOf<Pair<() -> Unit, String>>(
      { module.onNewIntent(Intent()) } to "new_intent",
      { module.onActivityDestroys() } to "activity_destroyed",
    )) {
      val release = CountDownLatch(1)
      val running = module.startHeldValidate(release)
      hook()
      release.countDown()
      assertEquals("Cancelled: $reason", running.await().message)
    }

    // Unlike the two hooks above, onDestroy disposes the module, so later stages are refused.
    module.onDestroy()
    assertEquals("Inference module has been disposed", module.await("validate", CLIP, options()).message)
  }
}
