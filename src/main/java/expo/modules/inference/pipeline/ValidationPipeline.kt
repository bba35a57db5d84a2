package expo.modules.inference.pipeline

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.util.Log
import expo.modules.inference.model.ModelAsset
import expo.modules.inference.model.ModelAssets
import expo.modules.inference.telemetry.Stage
import expo.modules.inference.telemetry.StageTimer
import expo.modules.inference.tensor.ImageUtils
import expo.modules.inference.tensor.ValidationPreprocessor
import expo.modules.inference.tensor.Nms
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.pytorch.executorch.EValue
import org.pytorch.executorch.Module
import org.pytorch.executorch.Tensor

/**
 * Runs the on-device validation model against one video, frame by frame,
 * and aggregates the per-frame detection counts.
 *
 * The validator module is loaded once per [run] and kept alive across all
 * frames. The whole run — module load, extraction and scoring — lives under
 * a single [withTimeout].
 *
 * One decoder (via [SafeRetriever]) lives only for the extraction loop. The
 * module is destroyed and the retriever released on every exit, including
 * timeout and failure.
 */
class ValidationPipeline(
  internal val context: Context,
  private val frameCache: FrameCache,
) {
  /**
   * Set when a run fails, times out or the pipeline is disposed; stops any
   * further frame extraction and forward passes.
   */
  @Volatile
  private var halted = false

  /** Serializes calls into the non-thread-safe ExecuTorch module. */
  private val moduleMutex = Mutex()
  internal var validatorModule: Module? = null

  /** Drops the module reference and destroys the native module. Idempotent. */
  private fun destroyModule() {
    // The field is cleared before destroy(), so a second call (from dispose() during a run, or
    // from several exit paths in run) returns here instead of destroying the same native module
    // twice.
    val module = validatorModule ?: return
    validatorModule = null
    try {
      module.destroy()
    } catch (e: Exception) {
      Log.w(TAG, "Failed to destroy validation module: ${e.message}")
    }
  }

  /**
   * Extraction + scoring loop over the sampled timestamps. A frame that cannot
   * be extracted or scored is dropped and reported; the next timestamp still
   * gets a chance.
   */
  private suspend fun extractAndScore(
    videoUri: String,
    timer: StageTimer,
    processed: MutableList<Frame>,
    onFrameDropped: (String, Throwable?) -> Unit,
  ) {
    // One open retriever for the whole extraction loop; retriever I/O runs
    // on the IO pool.
    val retriever = withContext(Dispatchers.IO) { SafeRetriever.open(videoUri) }
    try {
      // Clip duration, read from the open retriever.
      val durationMs =
        withContext(Dispatchers.IO) {
          // A missing duration becomes IllegalArgumentException; a non-numeric value fails in
          // toInt(). Either one ends the run, which run wraps as VALIDATION_FAILED.
          retriever.access { it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) }
            ?.toInt()
            ?: throw IllegalArgumentException("Clip has no duration metadata")
        }
      for (timestampUs in FrameTimestamps.forDuration(durationMs)) {
        val extracted = extractFrame(retriever, timestampUs, timer, onFrameDropped) ?: continue
        val frame = scoreFrame(extracted, timestampUs, timer)
        if (frame == null) {
          // scoreFrame keeps the extracted bitmap only on success, so a failed score leaves this
          // loop owning it; nothing else would recycle it.
          if (!extracted.bitmap.isRecycled) extracted.bitmap.recycle()
          onFrameDropped("scoring failed at ${timestampUs}us", null)
        } else {
          processed.add(frame)
        }
      }
    } finally {
      // NonCancellable, so a cancelled or timed-out run still releases the retriever.
      withContext(NonCancellable + Dispatchers.IO) { retriever.release() }
    }
  }

  /**
   * Extracts the frame at [timestampUs], or null if the retriever is
   * unavailable or has no frame there — the caller skips a null. The
   * extracted bitmap is returned UNRECYCLED so [scoreFrame] reads it next.
   */
  private suspend fun extractFrame(
    retriever: SafeRetriever,
    timestampUs: Long,
    timer: StageTimer,
    onFrameDropped: (String, Throwable?) -> Unit,
  ): Extracted? {
    // Every attempt, successful or not, is timed against FRAME_EXTRACTION.
    val extractionStartedAt = SystemClock.elapsedRealtime()
    // This stays 0 when an exception other than IllegalStateException escapes, so finally then
    // measures the elapsed time itself and the attempt is still timed.
    var extractMs = 0L
    try {
      // Decoder work runs on the IO pool.
      val bitmap =
        withContext(Dispatchers.IO) {
          // The halted check runs on the IO thread right before decoding. Its PipelineException is
          // not caught below, so run rethrows it with its own error code.
          if (halted) {
            throw PipelineException(PipelineError.VALIDATION_FAILED, "Validation stopped")
          }
          retriever
            .access { it.getFrameAtTime(timestampUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) }
            ?: throw IllegalStateException("Failed to extract frame at ${timestampUs}us")
        }
      extractMs = SystemClock.elapsedRealtime() - extractionStartedAt
      return Extracted(bitmap, extractMs)
    } catch (e: IllegalStateException) {
      extractMs = SystemClock.elapsedRealtime() - extractionStartedAt
      onFrameDropped("retriever unavailable at ${timestampUs}us", e)
      return null
    } finally {
      timer.add(
        Stage.FRAME_EXTRACTION,
        if (extractMs > 0) extractMs else SystemClock.elapsedRealtime() - extractionStartedAt,
      )
    }
  }

  /**
   * Runs [inputTensor] through the loaded module, serialized with
   * [moduleMutex].
   *
   * @param inputTensor the preprocessed frame tensor.
   * @return the first model output, or null if the pipeline is halted, the
   * module is not loaded, or the forward pass failed (the failure is logged).
   */
  internal suspend fun forward(inputTensor: Tensor): Tensor? =
    moduleMutex.withLock {
      // This is checked under the lock, so a forward queued behind another one sees a dispose()
      // that happened while it waited.
      if (halted) return@withLock null
      try {
        val module = validatorModule ?: return@withLock null
        module.forward(EValue.from(inputTensor))?.get(0)?.toTensor()
      } catch (e: Exception) {
        Log.e(TAG, "forward() failed: ${e.message}", e)
        null
      }
    }

  /**
   * Loads the validation module, timed against Stage.VALIDATION_LOAD.
   * Throws on a bad file; the caller's `try` destroys whatever reference was
   * stored before the failure.
   */
  private suspend fun loadModule(timer: StageTimer) {
    withContext(Dispatchers.IO) {
      val start = SystemClock.elapsedRealtime()
      try {
        val file = ModelAssets.resolvePath(context, ModelAsset.VALIDATION)
        validatorModule = Module.load(file, 1)
      } finally {
        timer.record(Stage.VALIDATION_LOAD, SystemClock.elapsedRealtime() - start)
      }
    }
  }

  /**
   * Recycles every partial frame bitmap and clears the list, so a timed-out
   * or failed validation never leaks the frames extracted before the failure.
   * Each recycle is best-effort — a bitmap a prior step already recycled, or
   * one whose recycle itself throws, must not abort the cleanup of the rest.
   */
  private fun recycle(frames: MutableList<Frame>) {
    for (frame in frames) {
      try {
        if (!frame.bitmap.isRecycled) frame.bitmap.recycle()
      } catch (e: Exception) {
        Log.w(TAG, "Failed to recycle partial frame: ${e.message}")
      }
    }
    frames.clear()
  }

  /**
   * Scores one extracted frame, or returns null if this frame can't be scored
   * (forward returned no output, or preprocessing/forward/postprocessing threw
   * on a malformed bitmap) — the caller drops a null frame while the rest are
   * kept.
   *
   * On success the extracted bitmap is kept on the returned [Frame]; on null
   * the caller recycles it. The letterboxed copy is recycled as soon as the
   * input tensor is built. Timed against Stage.VALIDATION_EXECUTE.
   */
  private suspend fun scoreFrame(
    extracted: Extracted,
    timestampUs: Long,
    timer: StageTimer,
  ): Frame? =
    withContext(Dispatchers.Default) {
      val start = SystemClock.elapsedRealtime()
      try {
        val bitmap = extracted.bitmap
        val preprocessStartedAt = SystemClock.elapsedRealtime()
        val letterboxed = ImageUtils.letterboxBitmap(bitmap, ImageUtils.LETTERBOX_COLOR)
        val inputTensor = ValidationPreprocessor.toInputTensor(letterboxed.bitmap)
        // Only the letterboxed copy is recycled here; the original bitmap must survive because it
        // goes into the returned Frame.
        letterboxed.bitmap.recycle()
        val forwardStartedAt = SystemClock.elapsedRealtime()
        val preprocessMs = forwardStartedAt - preprocessStartedAt
        // A null here returns null with the letterboxed copy already recycled; the caller recycles
        // the original.
        val outputTensor = forward(inputTensor) ?: return@withContext null
        val forwardMs = SystemClock.elapsedRealtime() - forwardStartedAt
        val postprocessStartedAt = SystemClock.elapsedRealtime()
        val detections = suppress(outputTensor)
        val postprocessMs = SystemClock.elapsedRealtime() - postprocessStartedAt
        Frame(
          bitmap,
          timestampUs,
          detections.count { it.classId == 0 || it.classId == 1 },
          detections.count { it.classId == 0 },
          detections.count { it.classId == 1 },
          detections.count { it.classId == 2 },
          letterboxed.dx,
          letterboxed.dy,
          extracted.extractMs,
          preprocessMs,
          forwardMs,
          postprocessMs,
        )
      } catch (e: CancellationException) {
        // TimeoutCancellationException is a subclass, so a timeout during scoring also reaches
        // run's timeout handler and is never turned into a dropped frame.
        throw e // cooperative cancel must propagate
      } catch (throwable: Throwable) {
        Log.w(TAG, "Frame scoring failed at ${timestampUs}us: ${throwable.message}")
        null
      } finally {
        // This time includes any wait for moduleMutex as well as the forward pass itself.
        timer.add(Stage.VALIDATION_EXECUTE, SystemClock.elapsedRealtime() - start)
      }
    }

  /**
   * Converts the raw model output to class-aware NMS detections.
   *
   * @param outputTensor raw model predictions.
   * @return the retained detections in the order emitted by NMS.
   */
  internal fun suppress(outputTensor: Tensor): List<Detection> {
    val nmsOutput =
      Nms.nms(
        outputTensor,
        Pair(ImageUtils.INPUT_WIDTH, ImageUtils.INPUT_HEIGHT),
        MAX_DETECTIONS,
        CONFIDENCE_THRESHOLD,
        IOU_THRESHOLD,
        CLASS_OFFSET_MULTIPLIER,
      )
    // The NMS output is read as [batch, rows, cols]. For a shape of [2, 20, 6], each slice holds
    // 120 floats and batch 1 starts at offset 120.
    val batchSize = nmsOutput.shape()[0].toInt()
    val labelHeight = nmsOutput.shape()[1].toInt()
    val labelWidth = nmsOutput.shape()[2].toInt()
    val labelSliceElements = labelHeight * labelWidth
    val labelSlice = FloatArray(labelSliceElements)
    val labelData = nmsOutput.dataAsFloatArray
    val detections = mutableListOf<Detection>()
    for (batchIndex in 0 until batchSize) {
      System.arraycopy(labelData, batchIndex * labelSliceElements, labelSlice, 0, labelSliceElements)
      // Tensor.fromBlob takes a direct buffer: copy the slice into an
      // exactly-sized native FloatBuffer and wrap that.
      val direct =
        ByteBuffer
          .allocateDirect(labelSliceElements * Float.SIZE_BYTES)
          .order(ByteOrder.nativeOrder())
          .asFloatBuffer()
      direct.put(labelSlice)
      // put() leaves the position at the end of the buffer; rewinding makes the tensor read from
      // element 0.
      direct.rewind()
      val tensor = Tensor.fromBlob(direct, longArrayOf(labelHeight.toLong(), labelWidth.toLong()))
      val postprocessed = Nms.postprocess(tensor, true)
      val postprocessedData = postprocessed.dataAsFloatArray
      val detectionCount = postprocessed.shape()[0].toInt()
      for (detectionIndex in 0 until detectionCount) {
        // Each postprocessed row has six columns; column 5 holds the class id.
        val classIndexColumn = 5
        // Rows are six floats wide, so row 3's class id is at index 3 * 6 + 5 = 23. Rounding turns
        // a float id such as 0.9999 into 1.
        detections.add(Detection(classId = postprocessedData[detectionIndex * 6 + classIndexColumn].roundToInt()))
      }
    }
    return detections
  }

  /**
   * Marks the pipeline halted, so in-flight frame work stops, and destroys
   * the native module unless a forward pass holds it; run then destroys it
   * on its way out.
   */
  fun dispose() {
    // halted is set before the module is destroyed, so frame work already in flight stops instead
    // of reaching a module that is being torn down.
    halted = true
    if (moduleMutex.tryLock()) {
      try {
        destroyModule()
      } finally {
        moduleMutex.unlock()
      }
    }
  }

  /**
   * Runs the full per-video pipeline: load the module, extract and score
   * every sampled frame, aggregate, cache, and return the outcome.
   *
   * All of that — module load, frame extraction and scoring — runs under a
   * SINGLE [withTimeout] of [timeoutMs], so the budget covers the whole call,
   * not each frame. The module and the partial frames are cleaned up on every
   * exit: on success the module is destroyed before returning; on timeout or
   * failure the partial frames are recycled and the module destroyed before
   * the throw.
   *
   * @param videoUri local resolved clip file path
   * @param timeoutMs the whole-pipeline budget, in milliseconds
   * @return the cached, aggregated screening result
   * @throws PipelineException VALIDATION_TIMEOUT past the budget,
   * VALIDATION_FAILED on any inference fault,
   * VALIDATION_INSUFFICIENT_FRAMES below the 25-frame floor
   */
  suspend fun run(
    videoUri: String,
    timeoutMs: Long,
    timer: StageTimer,
    onFrameDropped: (String, Throwable?) -> Unit,
  ): ValidationOutcome {
    // A new run clears halted from an earlier run, because every failed exit leaves it set.
    halted = false
    val processed = mutableListOf<Frame>()
    try {
      withTimeout(timeoutMs) {
        loadModule(timer)
        extractAndScore(videoUri, timer, processed, onFrameDropped)
      }
    } catch (e: TimeoutCancellationException) {
      halted = true
      recycle(processed)
      Log.w(TAG, "Validation timed out after ${timeoutMs}ms with ${processed.size} partial frames")
      destroyModule()
      throw PipelineException(
        PipelineError.VALIDATION_TIMEOUT,
        "Video validation exceeded ${timeoutMs}ms",
        e,
      )
    } catch (cancellation: CancellationException) {
      halted = true
      recycle(processed)
      destroyModule()
      throw cancellation
    } catch (pipeline: PipelineException) {
      halted = true
      recycle(processed)
      destroyModule()
      throw pipeline
    } catch (e: Throwable) {
      halted = true
      recycle(processed)
      destroyModule()
      throw PipelineException(
        PipelineError.VALIDATION_FAILED,
        e.message ?: "Video validation failed",
        e,
      )
    }
    // The module is destroyed before the frame-count check, so an insufficient run frees it as
    // well.
    destroyModule()

    // This is the 25-frame floor. Too few frames are recycled here because no caller receives
    // them.
    if (processed.size < REQUIRED_FRAMES) {
      recycle(processed)
      throw PipelineException(
        PipelineError.VALIDATION_INSUFFICIENT_FRAMES,
        "Extracted ${processed.size} of $REQUIRED_FRAMES required frames",
      )
    }

    // The cache and the outcome share this snapshot, whose bitmaps are not recycled here. From
    // this point they belong to whoever holds the result.
    val result = processed.toList()
    frameCache.store(videoUri, result)
    val aggregate = CountAggregator.aggregate(result)
    return ValidationOutcome(
      counts = aggregate,
      frames = result,
      modelVersion = ModelAssets.versionLabel(ModelAsset.VALIDATION),
    )
  }

  /**
   * A raw extracted Bitmap and its extraction time, handed from
   * [extractFrame] through [extractAndScore] to [scoreFrame]. If scoring
   * fails, [extractAndScore] recycles the Bitmap; [recycle] sweeps the
   * already-scored partials.
   */
  class Extracted(val bitmap: Bitmap, val extractMs: Long)

  private companion object {
    private const val TAG = "[u6a]ValidationPipeline"

    /** Maximum proposals retained by the validation pipeline. */
    private const val MAX_DETECTIONS = 20

    /** Minimum confidence retained before non-maximum suppression. */
    private const val CONFIDENCE_THRESHOLD = 0.5f

    /** Class-aware non-maximum suppression IoU threshold. */
    private const val IOU_THRESHOLD = 0.65f

    /** No class offset. */
    private const val CLASS_OFFSET_MULTIPLIER = 0f
  }
}
