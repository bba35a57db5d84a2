/*
 * Runs the inference model over a fixed number of capture frames and turns its outputs into five
 * body measurements. run first checks the frame count. It then loads the model file and its
 * forward method on the IO dispatcher. On the Default dispatcher it builds one NHWC float tensor
 * from every frame and calls forward, and readMeasurements takes the first float of each of the
 * first five outputs. One timeout covers the whole sequence, both stages record their elapsed time
 * even when they fail, and the loaded module is destroyed on every exit.
 */
package expo.modules.inference.pipeline

import android.content.Context
import android.os.SystemClock
import android.util.Log
import expo.modules.inference.model.ModelAsset
import expo.modules.inference.model.ModelAssets
import expo.modules.inference.telemetry.Stage
import expo.modules.inference.telemetry.StageTimer
import expo.modules.inference.tensor.ImageUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.pytorch.executorch.EValue
import org.pytorch.executorch.Module
import org.pytorch.executorch.Tensor

/**
 * AI inference over a 25-frame screening capture.
 *
 * Guarded by `withTimeout`; a timeout is reported as [PipelineError.INFERENCE_TIMEOUT].
 * Resource cleanup via destroy() in finally block.
 *
 * Tensor input must be frame-major NHWC float32 flattened as
 * [frames][heightPx][widthPx][channels] → shape [25, 270, 480, 3].
 */
internal class InferencePipeline(private val context: Context) {

    private companion object {
        private const val TAG = "[u6a]InferencePipeline"
        /**
         * readMeasurements rejects fewer than this many forward outputs; any outputs past the
         * fifth are ignored.
         */
        private const val EXPECTED_OUTPUT_COUNT = 5
        /**
         * Positions of each measurement in the forward output array; each output is read as a
         * scalar from its first element.
         */
        private const val WEIGHT_INDEX = 0
        private const val HEIGHT_INDEX = 1
        private const val HEADCIRC_INDEX = 2
        private const val CHESTCIRC_INDEX = 3
        private const val MUAC_INDEX = 4
        private const val CHANNELS = 3
    }

    /**
     * Build the frame-major NHWC input tensor from frames.
     * Flattens to float32 byte buffer for ExecuTorch at [25, 270, 480, 3] shape.
     */
    private fun buildNhwcInputTensor(frames: List<Frame>): Tensor {
        val frameCount = REQUIRED_FRAMES
        // One buffer is reused for every frame, since getPixels overwrites all width×height
        // entries on each pass.
        val pixels = IntArray(ImageUtils.ESTIMATION_INPUT_WIDTH * ImageUtils.ESTIMATION_INPUT_HEIGHT)
        val floatArray = FloatArray(
            frameCount * ImageUtils.ESTIMATION_INPUT_HEIGHT * ImageUtils.ESTIMATION_INPUT_WIDTH * CHANNELS
        )

        // Offsets are sized from REQUIRED_FRAMES, so this relies on run having checked that
        // frames.size equals it.
        frames.forEachIndexed { frameIndex, frame ->
            val portraitFrame = frame.bitmap
            val bitmap = ImageUtils.rotatePortraitToLandscape(portraitFrame)
            val scaledBitmap = ImageUtils.scaleBitmapToSize(
                bitmap,
                ImageUtils.ESTIMATION_INPUT_WIDTH,
                ImageUtils.ESTIMATION_INPUT_HEIGHT
            )
            // Copies the whole scaled bitmap into pixels row by row as packed ARGB ints, with
            // stride equal to the width, so row y starts at y*width.
            scaledBitmap.getPixels(
                pixels,
                0,
                ImageUtils.ESTIMATION_INPUT_WIDTH,
                0,
                0,
                ImageUtils.ESTIMATION_INPUT_WIDTH,
                ImageUtils.ESTIMATION_INPUT_HEIGHT
            )

            val frameOffset = frameIndex *
                ImageUtils.ESTIMATION_INPUT_HEIGHT *
                ImageUtils.ESTIMATION_INPUT_WIDTH *
                CHANNELS

            for (y in 0 until ImageUtils.ESTIMATION_INPUT_HEIGHT) {
                val rowOffset = y * ImageUtils.ESTIMATION_INPUT_WIDTH
                // Flat index of pixel (0, y) in this frame; for example frame 0, y 0, x 1 writes
                // its three channels at 3, 4 and 5.
                val baseIndex = frameOffset + y * ImageUtils.ESTIMATION_INPUT_WIDTH * CHANNELS
                for (x in 0 until ImageUtils.ESTIMATION_INPUT_WIDTH) {
                    val color = pixels[rowOffset + x]
                    val pixelOffset = baseIndex + x * CHANNELS
                    // Unpacks red, green and blue as raw 0–255 floats and drops alpha; for example
                    // 0xFF336699 gives 51, 102 and 153.
                    floatArray[pixelOffset] = ((color shr 16) and 0xFF).toFloat()
                    floatArray[pixelOffset + 1] = ((color shr 8) and 0xFF).toFloat()
                    floatArray[pixelOffset + 2] = (color and 0xFF).toFloat()
                }
            }

            // Recycle intermediate bitmaps, never the caller's frame
            if (scaledBitmap !== bitmap && scaledBitmap !== portraitFrame) {
                scaledBitmap.recycle()
            }
            if (bitmap !== portraitFrame) {
                bitmap.recycle()
            }
        }

        // A direct buffer in native byte order holds the floats that Tensor.fromBlob wraps; put
        // leaves the position at the end, so rewind resets it to zero before wrapping.
        val floatBuffer: FloatBuffer = ByteBuffer
            .allocateDirect(floatArray.size * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        floatBuffer.put(floatArray)
        floatBuffer.rewind()

        return Tensor.fromBlob(
            floatBuffer,
            longArrayOf(
                frameCount.toLong(),
                ImageUtils.ESTIMATION_INPUT_HEIGHT.toLong(),
                ImageUtils.ESTIMATION_INPUT_WIDTH.toLong(),
                CHANNELS.toLong()
            )
        )
    }

    /**
     * Failures are only logged, so cleanup called from run's finally never replaces the result or
     * the exception already in flight.
     */
    private fun destroy(module: Module?) {
        if (module == null) return
        try {
            module.destroy()
        } catch (t: Exception) {
            Log.w(TAG, "Failed to destroy inference module: ${t.message}")
        }
    }

    private fun readMeasurements(
        outputs: Array<EValue>
    ): InferenceMeasurements {
        // Too few outputs is reported as INFERENCE_FAILED, which run rethrows unchanged.
        if (outputs.size < EXPECTED_OUTPUT_COUNT) {
            throw PipelineException(
                PipelineError.INFERENCE_FAILED,
                "Expected at least $EXPECTED_OUTPUT_COUNT forward outputs, got ${outputs.size}"
            )
        }

        fun scalarAt(index: Int): Float {
            return outputs[index].toTensor().dataAsFloatArray[0]
        }

        // modelVersion comes from the asset registry, not from the model outputs.
        return InferenceMeasurements(
            weight = scalarAt(WEIGHT_INDEX),
            height = scalarAt(HEIGHT_INDEX),
            headCircumference = scalarAt(HEADCIRC_INDEX),
            chestCircumference = scalarAt(CHESTCIRC_INDEX),
            muac = scalarAt(MUAC_INDEX),
            modelVersion = ModelAssets.versionLabel(ModelAsset.INFERENCE)
        )
    }

    /**
     * @param frames capture frames; exactly 25 are required
     * @param timeoutMs AI inference budget
     * @param timer stage timer for the load and execute stages
     */
    suspend fun run(
        frames: List<Frame>,
        timeoutMs: Long,
        timer: StageTimer
    ): InferenceMeasurements {
        // Checked before anything loads, so a wrong count fails fast with FRAMES_UNAVAILABLE and
        // there is no module to destroy.
        if (frames.size != REQUIRED_FRAMES) {
            throw PipelineException(
                PipelineError.FRAMES_UNAVAILABLE,
                "Expected $REQUIRED_FRAMES frames, got ${frames.size}"
            )
        }

        var module: Module? = null
        try {
            // One budget covers load, tensor building and forward together; when it runs out,
            // withTimeout throws TimeoutCancellationException.
            return withTimeout(timeoutMs) {
                // Load module on background thread
                module = withContext(Dispatchers.IO) {
                    val loadStart = SystemClock.elapsedRealtime()
                    try {
                        val path = ModelAssets.resolvePath(context, ModelAsset.INFERENCE)
                        // forward is loaded here so its setup time counts toward INFERENCE_LOAD,
                        // not execute.
                        // Stored as soon as it loads, so finally destroys it even when a timeout
                        // discards this block's result.
                        Module.load(path, 1).also { mod ->
                            module = mod
                            mod.loadMethod("forward")
                        }
                    } finally {
                        // Recorded in finally so a failed or timed-out load still reports its
                        // time.
                        timer.record(Stage.INFERENCE_LOAD, SystemClock.elapsedRealtime() - loadStart)
                    }
                }

                // Tensor building and forward are CPU work, so they run on the Default dispatcher,
                // and their time goes to INFERENCE_EXECUTE.
                withContext(Dispatchers.Default) {
                    val execStart = SystemClock.elapsedRealtime()
                    try {
                        val inputTensor = buildNhwcInputTensor(frames)
                        val outputs = requireNotNull(module).forward(
                            EValue.from(inputTensor)
                        )
                        // A null result from forward throws here, and the Throwable catch below
                        // turns that into INFERENCE_FAILED.
                        readMeasurements(outputs!!)
                    } finally {
                        timer.record(
                            Stage.INFERENCE_EXECUTE,
                            SystemClock.elapsedRealtime() - execStart
                        )
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // This catch must stay ahead of the CancellationException one, since
            // TimeoutCancellationException is a subclass and would otherwise escape as plain
            // cancellation.
            throw PipelineException(
                PipelineError.INFERENCE_TIMEOUT,
                "AI inference exceeded ${timeoutMs}ms",
                e
            )
        } catch (e: CancellationException) {
            // Cancellation from outside is rethrown as is, so the coroutine still cancels instead
            // of becoming a pipeline failure.
            throw e
        } catch (e: PipelineException) {
            // Keeps the error code already chosen, for example by readMeasurements, rather than
            // wrapping it a second time.
            throw e
        } catch (t: Throwable) {
            // Anything else, such as a load or forward error, becomes INFERENCE_FAILED with the
            // original as cause.
            throw PipelineException(
                PipelineError.INFERENCE_FAILED,
                t.message ?: "Inference failed",
                t
            )
        } finally {
            // module is still null if loading never returned, which destroy treats as a no-op.
            destroy(module)
        }
    }
}
