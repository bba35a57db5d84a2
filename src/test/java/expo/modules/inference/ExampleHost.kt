/*
 * Calls every inference module function once, in screening order, sharing one CallOptions, and
 * prints each outcome. It asserts nothing, so it shows what the module answers rather than
 * checking it.
 */
package expo.modules.inference

import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: does the Expo host's part and no more. It creates the module, hands it an
 * AppContext on the application and calls each function as JavaScript would, printing what
 * each returned or settled with. Run with `mvn -q test -Dtest=ExampleHost`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val module = InferenceModule().apply { appContext = AppContext(RuntimeEnvironment.getApplication()) }.definition()
    val options = CallOptions().apply {
      invocationId = "example-1"
      timeoutMs = 30_000L
    }
    val calls = listOf(
      "getStatus" to emptyList(),
      "getDeviceSnapshot" to emptyList(),
      "probeMemory" to emptyList(),
      "validate" to listOf("/sdcard/screening.mp4", options),
      "infer" to listOf("/sdcard/screening.mp4", options),
      "getLastDiagnostics" to emptyList(),
      "releaseFrames" to listOf("/sdcard/screening.mp4"),
      "cancel" to listOf("USER_CANCELLED"),
      "dispose" to emptyList<Any?>(),
    )
    for ((name, args) in calls) {
      // releaseFrames is the one plain Function and returns directly; the others settle a promise,
      // so a rejection prints as its code and message instead of a value.
      val outcome = if (name == "releaseFrames") {
        module.call(name, args)
      } else {
        val promise = TestPromise().also { module.callAsync(name, args, it) }.await()
        promise.code?.let { "rejected $it: ${promise.message}" } ?: promise.value
      }
      println("$name -> $outcome")
    }
  }
}
