package expo.modules.inference.memory

import android.app.ActivityManager
import android.content.Context

/**
 * Reads OS-level memory pressure signals.
 *
 * Two signals consulted:
 *  - [ActivityManager.MemoryInfo.availMem] vs [ActivityManager.MemoryInfo.threshold]
 *    is the OS's own low-memory trigger zone.
 *  - [Runtime.getRuntime] heap headroom (max - used) gives the JVM-side view.
 */
class MemoryProbe(private val context: Context) {

  fun read(): MemoryReading {
    val mi = ActivityManager.MemoryInfo()
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    am.getMemoryInfo(mi)

    val nativeAvail = toMb(mi.availMem)
    val nativeTotal = toMb(mi.totalMem)
    val nativeThreshold = toMb(mi.threshold)
    // The subtraction happens in bytes before conversion. The result is negative when availMem is
    // under the OS threshold, and division truncates toward zero, so -0.5 MiB reads as 0.
    val nativeHeadroom = toMb(mi.availMem - mi.threshold)

    val rt = Runtime.getRuntime()
    // Used heap is totalMemory minus freeMemory. For example, max 256, total 100 and free 20 MiB
    // give 176 MiB of headroom.
    val javaHeadroom = toMb(rt.maxMemory() - (rt.totalMemory() - rt.freeMemory()))

    return MemoryReading(
      availMb = nativeAvail,
      totalMb = nativeTotal,
      thresholdMb = nativeThreshold,
      headroomMb = nativeHeadroom,
      javaHeadroomMb = javaHeadroom,
      // Sufficient only when both the native and the Java-heap headroom reach their floors.
      sufficient = nativeHeadroom >= NATIVE_HEADROOM_FLOOR_MB &&
        javaHeadroom >= JAVA_HEADROOM_FLOOR_MB,
    )
  }

  companion object {
    const val NATIVE_HEADROOM_FLOOR_MB = 450L
    const val JAVA_HEADROOM_FLOOR_MB = 78L
    private const val BYTES_PER_MB = 1024L * 1024

    private fun toMb(b: Long) = b / BYTES_PER_MB
  }
}
