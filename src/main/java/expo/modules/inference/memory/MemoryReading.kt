package expo.modules.inference.memory

/**
 * headroomMb may be negative. sufficient is fixed when the reading is taken.
 */
data class MemoryReading(
  val availMb: Long,
  val totalMb: Long,
  val thresholdMb: Long,
  /** availMb minus the OS low-memory threshold. */
  val headroomMb: Long,
  /** Java-heap headroom (max - used). */
  val javaHeadroomMb: Long,
  val sufficient: Boolean,
)
