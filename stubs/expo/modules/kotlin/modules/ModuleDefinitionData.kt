// Stand-in for the Expo modules host (expo-modules-core): the host's handle on a module's
// definition, through which it calls the module's functions and delivers lifecycle events.
package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.Promise

class ModuleDefinitionData(
  val name: String,
  private val asyncFunctions: Map<String, (List<Any?>, Promise) -> Unit>,
  private val functions: Map<String, (List<Any?>) -> Any?>,
  private val activityDestroysHandlers: List<() -> Unit>,
  private val newIntentHandlers: List<(Intent) -> Unit>,
  private val destroyHandlers: List<() -> Unit>,
) {
  fun callAsync(name: String, args: List<Any?>, promise: Promise) {
    val function = asyncFunctions[name] ?: throw IllegalArgumentException("No async function $name")
    function(args, promise)
  }

  fun call(name: String, args: List<Any?>): Any? {
    val function = functions[name] ?: throw IllegalArgumentException("No function $name")
    return function(args).takeIf { it != Unit }
  }

  fun onActivityDestroys() = activityDestroysHandlers.forEach { it() }

  fun onNewIntent(intent: Intent) = newIntentHandlers.forEach { it(intent) }

  fun onDestroy() = destroyHandlers.forEach { it() }
}
