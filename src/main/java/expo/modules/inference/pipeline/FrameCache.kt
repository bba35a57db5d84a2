package expo.modules.inference.pipeline

import android.util.Log

/**
 * Single-slot holder for the frames extracted from one video.
 *
 * Safety against bitmap leaks rests on two invariants:
 *   1. One video at a time. [store] evicts the incumbent set before installing
 *      the newcomer.
 *   2. Single in-flight URI. [beginProcessing]/[endProcessing] mark a URI as
 *      being processed; [store]/[release] defer any eviction that would
 *      recycle a bitmap out from under that consumer. The deferred list is
 *      drained by [endProcessing] for that URI.
 *
 * Thread-safe via a single monitor.
 */
class FrameCache {

    private val lock = Any()

    private var cachedUri: String? = null
    private var cachedFrames: List<Frame> = emptyList()

    /** URI currently being processed. Its frames are not recycled on eviction. */
    private var inFlightUri: String? = null

    /** Frames whose recycle was deferred because they belong to the in-flight URI. */
    private val orphaned = mutableListOf<Frame>()

    // ── Writes ───────────────────────────────────────────────────────────

    /** Store a fresh extraction. Recycles any previous set unless it is in-flight. */
    fun store(videoUri: String, frames: List<Frame>) {
        synchronized(lock) {
            // Evicting before installing keeps at most one video's bitmaps alive. An in-flight
            // incumbent is deferred, not recycled.
            evictLocked("superseded by $videoUri")
            cachedUri = videoUri
            cachedFrames = frames
        }
    }

    /** Evict a specific URI's frames. */
    fun release(videoUri: String): Boolean {
        synchronized(lock) {
            // An empty or non-matching URI leaves the cache untouched and reports false.
            if (videoUri.isEmpty() || cachedUri != videoUri) return false
            evictLocked("explicit release")
            return true
        }
    }

    /** Wipe the cache, recycling cached and deferred frames alike. */
    fun clear() {
        synchronized(lock) {
            evictLocked("cache cleared")
            // Deferred frames are recycled here even if their URI is still marked in flight.
            recycleAll(orphaned)
            orphaned.clear()
        }
    }

    // ── Processing lifecycle ─────────────────────────────────────────────

    /**
     * Mark [videoUri] as actively being processed. While an in-flight URI is
     * set, any eviction targeting it defers the recycle step until
     * [endProcessing] is called for that URI. Prevents a late eviction from
     * freeing bitmaps while inference is still reading them.
     */
    fun beginProcessing(videoUri: String) {
        // Only one URI is tracked. A second call replaces the first, whose later endProcessing
        // then does nothing.
        synchronized(lock) { inFlightUri = videoUri }
    }

    /**
     * Clear the in-flight marker for [videoUri] and drain any orphaned
     * frames that were deferred because they collided with it.
     * No-op if [videoUri] isn't the current in-flight URI.
     */
    fun endProcessing(videoUri: String) {
        synchronized(lock) {
            // A stale or mismatched URI leaves the orphans in place until the current in-flight
            // URI ends.
            if (inFlightUri != videoUri) return
            inFlightUri = null
            if (orphaned.isNotEmpty()) {
                recycleAll(orphaned)
                orphaned.clear()
            }
        }
    }

    // ── Reads ────────────────────────────────────────────────────────────

    /** Return cached frames if available for [videoUri], else null. */
    fun frames(videoUri: String): List<Frame>? = synchronized(lock) {
        // Callers get the cached list itself. Its bitmaps stay valid after eviction only while
        // beginProcessing covers this URI.
        if (cachedUri == videoUri) cachedFrames else null
    }

    fun size(): Int = synchronized(lock) { cachedFrames.size }

    // ── Internal ─────────────────────────────────────────────────────────

    private fun evictLocked(reason: String) {
        val incumbent = cachedFrames
        val incumbentUri = cachedUri
        // The slot is reset before the empty check, so storing an empty list still clears the URI.
        cachedFrames = emptyList()
        cachedUri = null
        if (incumbent.isEmpty()) return

        if (incumbentUri != null && incumbentUri == inFlightUri) {
            Log.w(TAG, "Deferring recycle of ${incumbent.size} in-flight frames ($reason)")
            orphaned.addAll(incumbent)
        } else {
            recycleAll(incumbent)
        }
    }

    private fun recycleAll(frames: List<Frame>) {
        for (f in frames) {
            try {
                // The isRecycled check makes a repeat recycle a no-op. Catching the exception
                // keeps one failure from skipping later frames.
                if (!f.bitmap.isRecycled) f.bitmap.recycle()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to recycle frame bitmap: ${e.message}")
            }
        }
    }

    private companion object {
        private const val TAG = "[u6a]FrameCache"
    }
}
