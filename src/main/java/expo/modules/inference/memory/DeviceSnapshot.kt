package expo.modules.inference.memory

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs

/**
 * One-shot device characteristics, exposed as string tags via [toTags].
 */
data class DeviceSnapshot(
  val totalRamMb: Long,
  val availRamMb: Long,
  val abis: List<String>,
  val apiLevel: Int,
  val cpuCores: Int,
  /** -1 means unavailable; otherwise matches PowerManager.THERMAL_STATUS_*. */
  val thermalStatus: Int,
  val availStorageMb: Long,
) {
  /**
   * Sentinel -1 values become the string "-1". ABIs are joined with commas in Build.SUPPORTED_ABIS
   * order.
   */
  fun toTags(): Map<String, String> = mapOf(
    "device.total_ram_mb" to totalRamMb.toString(),
    "device.avail_ram_mb" to availRamMb.toString(),
    "device.abis" to abis.joinToString(","),
    "device.api_level" to apiLevel.toString(),
    "device.cpu_cores" to cpuCores.toString(),
    "device.thermal_status" to thermalStatus.toString(),
    "device.avail_storage_mb" to availStorageMb.toString(),
  )

  companion object {
    private const val BYTES_PER_MB = 1024L * 1024

    /** Sentinel for thermal_status when the API is unavailable (< Q) or the call throws. */
    const val THERMAL_UNAVAILABLE = -1

    // Total and available RAM come from a single getMemoryInfo call, so they describe the same
    // moment.
    fun capture(context: Context): DeviceSnapshot {
      val mem = ActivityManager.MemoryInfo()
      val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      am.getMemoryInfo(mem)

      // Integer division truncates to whole MiB. For example, 3,221,225,471 bytes gives 3071, not
      // 3072.
      val total = mem.totalMem / BYTES_PER_MB
      val avail = mem.availMem / BYTES_PER_MB
      val abis = Build.SUPPORTED_ABIS.toList()
      val api = Build.VERSION.SDK_INT
      val cores = Runtime.getRuntime().availableProcessors()
      val thermal = readThermalStatus(context)
      val storageMb = readAvailStorageMb()

      return DeviceSnapshot(
        totalRamMb = total,
        availRamMb = avail,
        abis = abis,
        apiLevel = api,
        cpuCores = cores,
        thermalStatus = thermal,
        availStorageMb = storageMb,
      )
    }

    /**
     * Approximate free space on the app data partition. Best-effort — never throws; on
     * any exception returns -1.
     */
    private fun readAvailStorageMb(): Long =
      try {
        StatFs(Environment.getDataDirectory().path).availableBytes / BYTES_PER_MB
      } catch (_: Exception) {
        -1L
      }

    private fun readThermalStatus(context: Context): Int {
      // PowerManager.currentThermalStatus exists only from API 29 (Q), so older devices get the
      // sentinel without the service being queried.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return THERMAL_UNAVAILABLE
      return try {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.currentThermalStatus
      } catch (_: Exception) {
        // A missing service or failing call is reported as "unavailable".
        THERMAL_UNAVAILABLE
      }
    }
  }
}
