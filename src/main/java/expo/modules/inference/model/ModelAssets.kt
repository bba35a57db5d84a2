package expo.modules.inference.model

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * A staged file is reused only when its size matches [expectedBytes] and the stored pin
 * equals the bundled [pinSha256].
 */
fun canReuseStaged(fileLength: Long, expectedBytes: Long, storedPin: String?, pinSha256: String): Boolean =
  fileLength == expectedBytes && storedPin == pinSha256

/**
 * Blocking, integrity-checked delivery of model assets to the app-internal filesystem.
 * Call [resolvePath] or [allModelsReady] off the JS and UI threads; the model must be
 * a real path on disk, and an integrity mismatch or staging failure throws an [IOException].
 *
 * An artifact is trusted only after its size and SHA-256 both check. A present file whose
 * size matches and whose stored pin equals the bundled pin is reused without re-hashing.
 * A missing or mismatched file is re-staged. Concurrent first calls are serialized per
 * artifact.
 *
 * It never deletes files for assets outside [ModelAsset].
 */
object ModelAssets {
  private const val TAG = "[u6a]ModelAssets"
  private const val PREFS_NAME = "ml_model_pins"
  private const val COPY_BUFFER_BYTES = 64 * 1024

  // Per-artifact staging locks, so one asset's slow stage cannot block another's.
  private val stageLocks = ConcurrentHashMap<String, Any>()

  fun versionLabel(asset: ModelAsset): String = "${asset.fileName}@${asset.version}"

  /**
   * Whether every model is present and verified, staging any that are not.
   *
   * An [IOException] while resolving an asset reports that asset as not ready.
   */
  fun allModelsReady(context: Context): Boolean = ModelAsset.entries.all { isReady(context, it) }

  /**
   * Whether the asset resolves to a readable, integrity-proven artifact.
   *
   * An integrity or I/O failure reads as "not ready".
   */
  private fun isReady(context: Context, asset: ModelAsset): Boolean = try {
    // This call may stage, copying and hashing the whole asset; only IOException maps to false,
    // and any other exception type escapes allModelsReady.
    resolvePath(context, asset)
    true
  } catch (_: IOException) {
    false
  }

  /**
   * Returns the absolute staged path for [asset], staging it from the APK assets
   * only if it is not already present, sized correctly, and reusable.
   *
   * Reuse is decided by [canReuseStaged]: size plus a stored pin bound to the bundled SHA
   * skips re-hashing a trusted artifact, while any mismatch re-stages and re-verifies.
   *
   * Throws [IOException] on a staging failure, a size/SHA mismatch, or when the APK asset
   * is missing. On any verification failure the unproven file is deleted so the
   * next call re-stages from a clean state, and the stored pin is cleared so a retry
   * re-hashes rather than trusting a stale entry.
   */
  fun resolvePath(context: Context, asset: ModelAsset): String {
    // One fileName names the APK asset, the staged file and the preference key that holds its pin.
    val target = File(context.filesDir, asset.fileName)
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Fast path takes no per-asset lock: size plus a stored pin bound to the bundled SHA
    // skips re-hashing a file already verified; anything else falls to the lock.
    if (target.exists() &&
      canReuseStaged(target.length(), asset.expectedBytes, prefs.getString(asset.fileName, null), asset.sha256)
    ) {
      return target.absolutePath
    }

    // Per-asset lock serializes concurrent first calls for the SAME asset (no race on a
    // shared temp) while leaving different assets to stage independently.
    val lock = stageLocks.getOrPut(asset.fileName) { Any() }
    // The ConcurrentMap overload of getOrPut uses putIfAbsent, so racing callers for one asset all
    // synchronize on the same object.
    synchronized(lock) {
      // Recheck under the lock: another thread may have published it meanwhile.
      if (target.exists() &&
        canReuseStaged(target.length(), asset.expectedBytes, prefs.getString(asset.fileName, null), asset.sha256)
      ) {
        return target.absolutePath
      }

      // A missing or cleared pin alone also lands here, so even a byte-identical file is copied
      // again and re-hashed.
      stageAtomically(context, asset, target)

      val size = target.length()
      // Size is checked first so a wrong-length file is rejected without reading all of it for the
      // hash.
      if (size != asset.expectedBytes) {
        target.delete()
        clearPin(prefs, asset)
        throw ModelIntegrityException(asset, "size=${asset.expectedBytes}", "size=$size")
      }
      val hash = sha256Of(target)
      if (hash != asset.sha256) {
        target.delete()
        clearPin(prefs, asset)
        throw ModelIntegrityException(asset, asset.sha256, hash)
      }
      // Record the pin so later calls can reuse the verified file without re-hashing.
      prefs.edit().putString(asset.fileName, asset.sha256).apply()
      Log.i(TAG, "Staged and pinned ${asset.fileName} (${asset.expectedBytes} bytes)")
      return target.absolutePath
    }
  }

  private fun clearPin(prefs: SharedPreferences, asset: ModelAsset) {
    prefs.edit().remove(asset.fileName).apply()
  }

  /**
   * Streams [asset]'s bytes to a sibling temp, then renames it into [target] so an
   * interrupted stage never leaves a partial file at the final path.
   *
   * Copies to `<fileName>.tmp` in [Context.getFilesDir]; a failing stage deletes the temp
   * before its exception propagates. If [File.renameTo] fails, the content is copied instead.
   *
   * Before staging it sweeps leftover `<fileName>.*.tmp` from a prior crashed run.
   */
  private fun stageAtomically(context: Context, asset: ModelAsset, target: File) {
    sweepOrphanTemps(context.filesDir, asset.fileName)
    val temp = File(context.filesDir, "${asset.fileName}.tmp")
    if (temp.exists()) temp.delete()
    try {
      context.assets.open(asset.fileName).use { input ->
        temp.outputStream().use { output ->
          val buffer = ByteArray(COPY_BUFFER_BYTES)
          var read = input.read(buffer)
          while (read != -1) {
            output.write(buffer, 0, read)
            read = input.read(buffer)
          }
          output.flush()
        }
      }
      // Between this delete and the rename no file exists at target, so a concurrent fast path
      // misses, blocks on the lock, then rechecks.
      if (target.exists() && !target.delete()) {
        throw IOException("Could not replace staged model ${asset.fileName}")
      }
      // Publish the temp; on a rename failure keep the model on disk via a copy
      // instead, and drop the temp so no duplicate is stranded.
      if (!temp.renameTo(target)) {
        temp.copyTo(target, overwrite = true)
        if (!temp.delete()) Log.w(TAG, "Could not delete temp after copy: ${temp.name}")
      }
    } catch (error: Exception) {
      // Ensures no half-written temp survives a failed stage.
      temp.delete()
      // Rethrowing keeps the original type: an IOException reaches isReady as not ready, and
      // anything else propagates.
      throw error
    }
  }

  private fun sweepOrphanTemps(dir: File, fileName: String) {
    val prefix = "$fileName."
    // The fixed `<fileName>.tmp` also matches this filter, so it is swept too. The trailing dot
    // stops a different file that merely starts with this name from matching.
    val orphans = dir.listFiles { file ->
      file.isFile && file.name.startsWith(prefix) && file.name.endsWith(".tmp")
    } ?: return
    orphans.forEach { orphan ->
      if (!orphan.delete()) {
        Log.w(TAG, "Could not delete orphan temp: ${orphan.name}")
      }
    }
  }

  private fun sha256Of(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(COPY_BUFFER_BYTES)
      var read = input.read(buffer)
      while (read != -1) {
        digest.update(buffer, 0, read)
        read = input.read(buffer)
      }
    }
    // Formatter treats a negative Byte as unsigned, so -1 becomes "ff". The 32 digest bytes give
    // 64 lowercase hex characters, compared case-sensitively with the pin.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }
}
