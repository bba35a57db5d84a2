package expo.modules.inference.pipeline

/**
 * Person, child, adult and ruler counts from validation.
 */
data class ValidationCounts(
    val personCount: Int,
    val childCount: Int,
    val adultCount: Int,
    val rulerCount: Int
)
