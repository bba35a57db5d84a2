/*
 * Turns raw detection tensors into rows of six floats: four box values, a score and a class.
 * postprocess only filters and reshapes rows that are already scored. nms builds scores from
 * objectness times the best class score, drops low scores and converts boxes to corners. It then
 * normalizes and class-shifts the boxes, runs greedy suppression through runNms and calculateIoU,
 * and returns the surviving boxes in their original xywh form, zero-padded to maxDet rows.
 */
package expo.modules.inference.tensor

import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.pytorch.executorch.Tensor

object Nms {

  /**
   * Copies data into a direct buffer in native byte order and wraps it with the given shape. The
   * product of the shape must equal data.size.
   */
  private fun tensorOf(data: FloatArray, shape: LongArray): Tensor {
    val buf = ByteBuffer.allocateDirect(data.size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer()
    buf.put(data)
    buf.rewind()
    return Tensor.fromBlob(buf, shape)
  }

  /**
   * A zero-length buffer whose shape carries a zero dimension, such as [0, 6] or [batch, 0, 6].
   */
  private fun emptyTensor(shape: LongArray): Tensor {
    val buf = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder()).asFloatBuffer()
    return Tensor.fromBlob(buf, shape)
  }

  /**
   * Concatenates rows in order. Rows may differ in length, and each one is written at the running
   * offset w.
   */
  private fun flatten(rows: List<FloatArray>): FloatArray {
    val total = rows.sumOf { it.size }
    val out = FloatArray(total)
    var w = 0
    for (r in rows) {
      r.copyInto(out, w)
      w += r.size
    }
    return out
  }

  /**
   * Reads x as shape[0] rows of six floats: box, score, class. It keeps only the rows whose score
   * is above zero and returns them as an [n, 6] tensor.
   */
  fun postprocess(x: Tensor, inputXywh: Boolean): Tensor {
    val data = x.dataAsFloatArray
    val batch = x.shape()[0].toInt()

    val boxRows = ArrayList<FloatArray>()
    val scoreList = ArrayList<Float>()
    val classList = ArrayList<Float>()

    for (n in 0 until batch) {
      val o = n * 6
      val score = data[o + 4]
      // The negated comparison also drops NaN scores, not only zero and negative ones.
      if (!(score > 0f)) continue
      boxRows.add(floatArrayOf(data[o], data[o + 1], data[o + 2], data[o + 3]))
      scoreList.add(score)
      classList.add(data[o + 5])
    }

    if (boxRows.isEmpty()) return emptyTensor(longArrayOf(0, 6))

    val boxData = flatten(boxRows)
    val scoreData = scoreList.toFloatArray()
    val classData = classList.toFloatArray()

    var boxes = tensorOf(boxData, longArrayOf(boxRows.size.toLong(), 4))
    // With inputXywh set, centre and size become corners. Otherwise the boxes pass through as
    // given.
    if (inputXywh) boxes = xywh2xyxy(boxes)

    val n = boxes.shape()[0].toInt()
    val out = FloatArray(n * 6)
    val boxF = boxes.dataAsFloatArray
    for (i in 0 until n) {
      val o = i * 6
      System.arraycopy(boxF, i * 4, out, o, 4)
      out[o + 4] = scoreData[i]
      out[o + 5] = classData[i]
    }
    return tensorOf(out, longArrayOf(n.toLong(), 6))
  }

  /**
   * Boxes are [x1, y1, x2, y2]. For [0,0,2,2] and [1,1,3,3], the intersection is 1, each area is
   * 4, the union is 7 and the IoU is 1/7, about 0.143.
   */
  internal fun calculateIoU(box1: FloatArray, box2: FloatArray): Float {
    val x1 = maxOf(box1[0], box2[0])
    val y1 = maxOf(box1[1], box2[1])
    val x2 = minOf(box1[2], box2[2])
    val y2 = minOf(box1[3], box2[3])

    val intersectionArea = maxOf(0f, x2 - x1) * maxOf(0f, y2 - y1)

    val area1 = (box1[2] - box1[0]) * (box1[3] - box1[1])
    val area2 = (box2[2] - box2[0]) * (box2[3] - box2[1])

    val unionArea = area1 + area2 - intersectionArea

    // A zero or negative union yields 0 rather than a division result.
    return if (unionArea > 0f) intersectionArea / unionArea else 0f
  }

  /**
   * Greedy suppression over flat boxes, four floats per score. It returns the original indices of
   * the kept boxes from highest to lowest score.
   */
  fun runNms(boxes: FloatArray, scores: FloatArray, iouThreshold: Float, maxOutputBoxes: Int): IntArray {
    if (boxes.isEmpty() || scores.isEmpty()) return IntArray(0)

    val n = scores.size

    val indices = Array(n) { it }

    // sortByDescending is stable, so equal scores keep their input order.
    if (n > 1) indices.sortByDescending { scores[it] }

    val keep = mutableListOf<Int>()
    val suppressed = BooleanArray(n)

    for (i in 0 until n) {
      val boxIdx = indices[i]
      if (suppressed[boxIdx]) continue

      keep.add(boxIdx)
      // The cap is checked after adding, so a maxOutputBoxes of 0 or 1 both yield one index.
      // Stopping here skips the suppression pass, which is not needed once no more boxes will be
      // kept.
      if (keep.size >= maxOutputBoxes) break

      val b1 = floatArrayOf(boxes[boxIdx * 4], boxes[boxIdx * 4 + 1], boxes[boxIdx * 4 + 2], boxes[boxIdx * 4 + 3])
      for (j in (i + 1) until n) {
        val boxIdx2 = indices[j]
        if (suppressed[boxIdx2]) continue

        val b2 = floatArrayOf(boxes[boxIdx2 * 4], boxes[boxIdx2 * 4 + 1], boxes[boxIdx2 * 4 + 2], boxes[boxIdx2 * 4 + 3])

        val iou = calculateIoU(b1, b2)
        // The comparison is strict: a box whose IoU equals the threshold survives.
        if (iou > iouThreshold) suppressed[boxIdx2] = true
      }
    }

    return keep.toIntArray()
  }

  /**
   * Centre (10, 10) with width 4 and height 6 becomes corners (8, 7, 12, 13). The result keeps the
   * input's shape.
   */
  fun xywh2xyxy(x: Tensor): Tensor {
    val shape = x.shape()
    val total = x.numel().toInt()
    val numBoxes = total / 4
    val xData = x.dataAsFloatArray
    val result = FloatArray(total)
    for (i in 0 until numBoxes) {
      val base = i * 4
      val xCenter = xData[base + 0]
      val yCenter = xData[base + 1]
      val halfWidth = xData[base + 2] / 2f
      val halfHeight = xData[base + 3] / 2f
      result[base + 0] = xCenter - halfWidth
      result[base + 1] = yCenter - halfHeight
      result[base + 2] = xCenter + halfWidth
      result[base + 3] = yCenter + halfHeight
    }
    return tensorOf(result, shape)
  }

  /**
   * pred is [batch, boxes, features], with features holding the box, objectness and then one score
   * per class. imageShape sets the normalizing side, and multiplier sets how far apart class
   * offsets are.
   */
  fun nms(pred: Tensor, imageShape: Pair<Int, Int>, maxDet: Int, conf: Float, iou: Float, multiplier: Float = 1.0f): Tensor {
    val shape = pred.shape()
    val batchSize = shape[0].toInt()
    val numBoxes = shape[1].toInt()
    val numFeatures = shape[2].toInt()
    val predData = pred.dataAsFloatArray

    // All batch entries are pooled into one candidate list, so a single suppression pass covers
    // the whole batch.
    var numCandidateBoxes = batchSize * numBoxes
    val boxRows = ArrayList<FloatArray>(numCandidateBoxes)
    val candidateScores = FloatArray(numCandidateBoxes)
    val candidateClasses = FloatArray(numCandidateBoxes)

    for (i in 0 until numCandidateBoxes) {
      val base = i * numFeatures
      val box = floatArrayOf(predData[base + 0], predData[base + 1], predData[base + 2], predData[base + 3])
      val objectness = predData[base + 4]
      // With no class columns (numFeatures of 5), the index stays -1 and the score becomes
      // objectness times -1.
      var maxClassScore = -1f
      var maxClassIdx = -1
      for (c in 5 until numFeatures) {
        val classScore = predData[base + c]
        if (classScore > maxClassScore) {
          maxClassScore = classScore
          maxClassIdx = c - 5
        }
      }
      // An objectness of 0.8 with a best class score of 0.5 gives 0.4.
      val totalScore = objectness * maxClassScore
      boxRows.add(box)
      candidateScores[i] = totalScore
      candidateClasses[i] = maxClassIdx.toFloat()
    }

    val validIndices = ArrayList<Int>()
    for (idx in candidateScores.indices) {
      // The threshold is inclusive: a score equal to conf passes.
      if (candidateScores[idx] >= conf) {
        validIndices.add(idx)
      }
    }
    numCandidateBoxes = validIndices.size

    if (numCandidateBoxes <= 0) {
      return emptyTensor(longArrayOf(batchSize.toLong(), 0, 6))
    }

    val filteredBoxes = FloatArray(numCandidateBoxes * 4)
    val filteredScores = FloatArray(numCandidateBoxes)
    val filteredClasses = FloatArray(numCandidateBoxes)
    // Every row holds four floats, so a candidate index times 4 locates its box.
    val tempBoxesData = flatten(boxRows)

    for (idx in 0 until numCandidateBoxes) {
      val originalIdx = validIndices[idx]
      filteredBoxes[idx * 4 + 0] = tempBoxesData[originalIdx * 4 + 0]
      filteredBoxes[idx * 4 + 1] = tempBoxesData[originalIdx * 4 + 1]
      filteredBoxes[idx * 4 + 2] = tempBoxesData[originalIdx * 4 + 2]
      filteredBoxes[idx * 4 + 3] = tempBoxesData[originalIdx * 4 + 3]
      filteredScores[idx] = candidateScores[originalIdx]
      filteredClasses[idx] = candidateClasses[originalIdx]
    }

    val boxesXyxy = xywh2xyxy(tensorOf(filteredBoxes, longArrayOf(numCandidateBoxes.toLong(), 4)))

    // The larger of the two sides is used. For (480, 270) that is 480.
    val maxSideLen = imageShape.first.coerceAtLeast(imageShape.second).toFloat()

    val normBoxesData = boxesXyxy.dataAsFloatArray
    val normalizedBoxes = FloatArray(normBoxesData.size)
    for (idx in normBoxesData.indices) {
      normalizedBoxes[idx] = normBoxesData[idx] / maxSideLen
    }

    val scaledClassesData = FloatArray(filteredClasses.size)
    for (idx in filteredClasses.indices) {
      // The class index times multiplier becomes a per-class coordinate offset.
      scaledClassesData[idx] = filteredClasses[idx] * multiplier
    }

    // Shift boxes by their class offset so that boxes of different classes do not suppress each other
    val shiftedBoxes = FloatArray(normalizedBoxes.size)
    for (idx in normalizedBoxes.indices) {
      val classIdx = idx / 4
      // idx / 4 is the box index. With a multiplier of 1, a class-2 box at (0.1, 0.1, 0.3, 0.3)
      // moves to (2.1, 2.1, 2.3, 2.3), clear of class-0 and class-1 boxes in the 0 to 1 range.
      shiftedBoxes[idx] = normalizedBoxes[idx] + scaledClassesData[classIdx]
    }

    // These indices refer to the filtered arrays, not to the raw prediction rows, which is why the
    // gather below reads the filtered arrays.
    val keepIndices = runNms(shiftedBoxes, filteredScores, iou, maxDet)

    if (keepIndices.isEmpty()) {
      return emptyTensor(longArrayOf(batchSize.toLong(), 0, 6))
    }

    val finalNumDets = keepIndices.size
    val finalBoxesData = FloatArray(finalNumDets * 4)
    val finalScoresData = FloatArray(finalNumDets)
    val finalClassesData = FloatArray(finalNumDets)

    // The output keeps the boxes in their original xywh form
    for (idx in 0 until finalNumDets) {
      val origIdx = keepIndices[idx]
      finalBoxesData[idx * 4 + 0] = filteredBoxes[origIdx * 4 + 0]
      finalBoxesData[idx * 4 + 1] = filteredBoxes[origIdx * 4 + 1]
      finalBoxesData[idx * 4 + 2] = filteredBoxes[origIdx * 4 + 2]
      finalBoxesData[idx * 4 + 3] = filteredBoxes[origIdx * 4 + 3]
      finalScoresData[idx] = filteredScores[origIdx]
      finalClassesData[idx] = filteredClasses[origIdx]
    }

    val outData = FloatArray(finalNumDets * 6)
    for (i in 0 until finalNumDets) {
      val o = i * 6
      System.arraycopy(finalBoxesData, i * 4, outData, o, 4)
      outData[o + 4] = finalScoresData[i]
      outData[o + 5] = finalClassesData[i]
    }

    // Each output holds maxDet rows of six floats. For batch 1 with maxDet 100 and 3 kept boxes,
    // the first 18 floats are filled and the other 582 stay 0.
    val outShape = longArrayOf(batchSize.toLong(), maxDet.toLong(), 6)
    val totalSize = outShape.reduce { acc, l -> acc * l }
    val paddedData = FloatArray(totalSize.toInt())

    // keepIndices is capped by maxDet through runNms, so outData normally fits. minOf bounds the
    // copy regardless.
    System.arraycopy(outData, 0, paddedData, 0, minOf(outData.size, totalSize.toInt()))

    return tensorOf(paddedData, outShape)
  }
}
