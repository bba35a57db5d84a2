package expo.modules.inference.pipeline

/**
 * Result of the validation pass over a clip.
 *
 * @property counts the validation counts.
 * @property frames the frames the validation pass produced, in order.
 * @property modelVersion version tag of the model that ran.
 */
data class ValidationOutcome(
  val counts: ValidationCounts,
  val frames: List<Frame>,
  val modelVersion: String,
)
