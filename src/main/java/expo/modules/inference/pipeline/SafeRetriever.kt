/*
 * Wraps a MediaMetadataRetriever so callers reach it only through access, under one lock, and it
 * is released at most once. open releases the retriever itself if setDataSource fails. access
 * throws IllegalStateException once released, and because release takes the same lock it waits for
 * any block in progress.
 */
package expo.modules.inference.pipeline

import android.media.MediaMetadataRetriever
import android.util.Log

/**
 * Safe wrapper for MediaMetadataRetriever to ensure deterministic resource cleanup.
 *
 * Access is serialized by a lock and release happens at most once.
 */
internal class SafeRetriever private constructor(
    private val retriever: MediaMetadataRetriever
) {

    companion object {
        private const val TAG = "[u6a]SafeRetriever"

        fun open(videoPath: String): SafeRetriever {
            val retriever = MediaMetadataRetriever()
            try {
                // If this throws, the retriever is released before rethrowing, so a bad path
                // leaves no open native retriever.
                retriever.setDataSource(videoPath)
            } catch (e: Exception) {
                retriever.release()
                throw e
            }
            return SafeRetriever(retriever)
        }
    }

    private var isReleased = false
    private val lock = Any()

    fun <T> access(block: (MediaMetadataRetriever) -> T): T {
        synchronized(lock) {
            if (isReleased) throw IllegalStateException("Retriever already released")
            return block(retriever)
        }
    }

    fun release() {
        synchronized(lock) {
            if (!isReleased) {
                try {
                    retriever.release()
                } catch (t: Exception) {
                    Log.w(TAG, "Error releasing retriever: ${t.message}")
                } finally {
                    // Marked released even when release throws, so it is never retried and later
                    // access calls fail.
                    isReleased = true
                }
            }
        }
    }
}
