/*
 * Carries one inference result: five float measurements plus the model version string.
 */
package expo.modules.inference.pipeline

data class InferenceMeasurements(
    val weight: Float,
    val height: Float,
    val headCircumference: Float,
    val chestCircumference: Float,
    val muac: Float,
    val modelVersion: String,
)
