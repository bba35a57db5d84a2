/*
 * Wraps an Expo Promise so that only the first resolve or reject call, from any thread, reaches
 * it; later calls are silently dropped.
 */
package expo.modules.inference

import expo.modules.kotlin.Promise

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A thread-safe wrapper for Promise that ensures settlement (resolve/reject)
 * occurs exactly once.
 */
internal class SettleOnce(private val promise: Promise) {
    private val settled = AtomicBoolean(false)

    fun resolve(value: Any?) {
        // compareAndSet lets exactly one caller flip the flag, even when resolve and reject race.
        if (settled.compareAndSet(false, true)) {
            promise.resolve(value)
        }
    }

    fun reject(code: String, message: String, cause: Throwable?) {
        if (settled.compareAndSet(false, true)) {
            promise.reject(code, message, cause)
        }
    }

    fun rejectIfUnsettled(code: String, message: String) {
        reject(code, message, null)
    }
}
