/*
 * Enumerates cancellation reasons; analyticsName lower-cases each constant's name, so LOW_MEMORY
 * becomes low_memory.
 */
package expo.modules.inference

enum class CancellationReason {
    USER_CANCELLED,
    ACTIVITY_DESTROYED,
    NEW_INTENT,
    LOW_MEMORY,
    TIMEOUT,
    INTERNAL_ERROR;

    val analyticsName: String get() = name.lowercase()
}
