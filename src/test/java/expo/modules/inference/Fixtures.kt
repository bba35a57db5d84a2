/*
 * Shared setup for the inference tests. A latch-backed promise lets asynchronous host calls be
 * awaited, and a retriever shadow counts releases. Other helpers stage model files with their
 * pins, register a clip's frames with Robolectric's retriever, and script both models through the
 * ExecuTorch programs map. ready() combines these. holdValidation and startHeldValidate park a
 * validate call inside the model, so a test can cancel or dispose while a stage runs.
 */
package expo.modules.inference

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import expo.modules.inference.model.ModelAsset
import expo.modules.inference.pipeline.FrameTimestamps
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.junit.Assert.assertTrue
import org.pytorch.executorch.EValue
import org.pytorch.executorch.Module
import org.pytorch.executorch.Tensor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The promise a host hands a call; [await] waits for it to settle. */
class TestPromise : Promise {
  /**
   * Either resolve or reject counts this down once, so await returns after the first settlement.
   */
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.message = message
    settled.countDown()
  }

  /**
   * Fails the test instead of hanging when nothing settles within 30 seconds.
   */
  fun await(): TestPromise = apply { assertTrue("promise never settled", settled.await(30, TimeUnit.SECONDS)) }
}

/** Robolectric's retriever, counting releases. */
@Implements(MediaMetadataRetriever::class)
class ReleaseCountingRetriever : ShadowMediaMetadataRetriever() {
  @Implementation
  protected fun release() {
    // Only counts; the shadow's own release is not called.
    releases.incrementAndGet()
  }

  companion object {
    /**
     * Static and never reset here, so a test compares against a reading taken before it acts.
     */
    val releases = AtomicInteger()
  }
}

object Fixtures {
  const val CLIP = "/clips/screening.mp4"
  /**
   * Read on each use, so it follows the application Robolectric sets up for the current test.
   */
  val context: Context get() = RuntimeEnvironment.getApplication()

  /** The module as its host drives it. */
  fun module(): ModuleDefinitionData = InferenceModule().apply { appContext = AppContext(context) }.definition()

  fun ModuleDefinitionData.await(name: String, vararg args: Any?): TestPromise =
    TestPromise().also { callAsync(name, args.toList(), it) }.await()

  fun options(timeoutMs: Long = 10_000L) = CallOptions().apply {
    // The module test expects diagnostics to report this id back.
    invocationId = "call-1"
    this.timeoutMs = timeoutMs
  }

  /** What an earlier verified staging leaves: each model file at its size, and its pin. */
  fun stageModels() {
    // ModelAssetsTest shows that removing a key from this file makes the staged copy unusable.
    val pins = context.getSharedPreferences("ml_model_pins", Context.MODE_PRIVATE).edit()
    for (asset in ModelAsset.entries) {
      // Writes a file of exactly expectedBytes without its real content.
      RandomAccessFile(File(context.filesDir, asset.fileName), "rw").use { it.setLength(asset.expectedBytes) }
      pins.putString(asset.fileName, asset.sha256)
    }
    // commit writes synchronously, so the pins are stored before the test goes on.
    pins.commit()
  }

  /** A 3001 ms portrait clip whose first [frameCount] sampled frames are all rgb(10, 20, 30). */
  fun registerClip(path: String = CLIP, frameCount: Int = 25) {
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3001")
    // Frames are added only at the times FrameTimestamps samples for 3001 ms. The module test
    // expects 25 sampled frames, so registering 24 leaves one sampled time without a frame.
    for (timeUs in FrameTimestamps.forDuration(3001).take(frameCount)) {
      // A 48 by 64 portrait bitmap whose pixels are red 10, green 20, blue 30, values the tests
      // find again in the model inputs.
      val frame = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(10, 20, 30)) }
      ShadowMediaMetadataRetriever.addFrame(path, timeUs, frame)
    }
  }

  /**
   * put leaves the buffer's position at its end, and rewind returns it to zero before the buffer
   * is wrapped.
   */
  fun tensor(shape: LongArray, vararg values: Float): Tensor =
    Tensor.fromBlob(Tensor.allocateFloatBuffer(values.size).put(values).apply { rewind() }, shape)

  /** Rows of (x, y, w, h, objectness, child, adult, ruler) scores. */
  fun detections(vararg rows: FloatArray): Tensor =
    tensor(longArrayOf(1, rows.size.toLong(), 8), *rows.flatMap { it.asList() }.toFloatArray())

  /** One child, one adult and one ruler in each frame. */
  val SCENE = detections(
    floatArrayOf(50f, 50f, 40f, 40f, 0.9f, 0.9f, 0.1f, 0.1f),
    floatArrayOf(200f, 200f, 40f, 40f, 0.9f, 0.1f, 0.9f, 0.1f),
    floatArrayOf(350f, 350f, 40f, 40f, 0.9f, 0.1f, 0.1f, 0.9f),
  )

  /** Plays the validation model; [onInput] sees each frame's input tensor. */
  fun playValidation(onInput: (Tensor) -> Unit = {}) {
    // Every frame gets SCENE whatever the input holds: three far-apart boxes with objectness 0.9,
    // each scoring 0.9 for one class. The listener runs first, so a blocking listener holds the
    // forward pass.
    Module.programs[ModelAsset.VALIDATION.fileName] = { inputs ->
      onInput(inputs[0].toTensor())
      arrayOf(EValue.from(SCENE))
    }
  }

  /** Plays the inference model: weight, height, head, chest and mid-upper-arm circumference. */
  fun playInference(onInput: (Tensor) -> Unit = {}) {
    // Five one-element tensors, returned whatever the input is.
    Module.programs[ModelAsset.INFERENCE.fileName] = { inputs ->
      onInput(inputs[0].toTensor())
      floatArrayOf(12.5f, 88f, 47f, 50f, 14f).map { EValue.from(tensor(longArrayOf(1), it)) }.toTypedArray()
    }
  }

  /** Models staged and played, and the clip registered. */
  fun ready() {
    stageModels()
    registerClip()
    playValidation()
    playInference()
  }

  /** Plays a validation model that holds each frame until [release]; the returned latch opens once a frame is in. */
  fun holdValidation(release: CountDownLatch): CountDownLatch {
    // The first frame opens this latch; later frames count down a latch that is already open.
    val entered = CountDownLatch(1)
    playValidation {
      entered.countDown()
      // Once release opens, every later frame passes at once. The wait is also bounded, so a test
      // that never releases ends the hold after 10 seconds.
      release.await(10, TimeUnit.SECONDS)
    }
    return entered
  }

  /**
   * Starts validate with a validation model that holds its first frame until [release];
   * returns once that frame is in the model.
   */
  fun ModuleDefinitionData.startHeldValidate(release: CountDownLatch): TestPromise {
    val entered = holdValidation(release)
    val promise = TestPromise()
    callAsync("validate", listOf(CLIP, options()), promise)
    // Returning only after a frame is in the model means the stage is already running, not just
    // requested, when the caller acts on it.
    assertTrue(entered.await(10, TimeUnit.SECONDS))
    return promise
  }
}
