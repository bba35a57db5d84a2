// Stand-in for the Expo modules host (expo-modules-core): the builder a module's definition()
// runs, holding only the parts that InferenceModule declares. The real host calls these
// functions from JavaScript through JSI, which does not run here.
package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.Promise

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  @PublishedApi internal var name = ""
  @PublishedApi internal val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  @PublishedApi internal val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  @PublishedApi internal val activityDestroysHandlers = mutableListOf<() -> Unit>()
  @PublishedApi internal val newIntentHandlers = mutableListOf<(Intent) -> Unit>()
  @PublishedApi internal val destroyHandlers = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    // Runs the body at once on the caller's thread, unlike Expo, which runs async functions off
    // the JavaScript thread.
    asyncFunctions[name] = { _, promise -> settle(promise) { body() } }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) {
    // Arguments are only cast here; Expo converts each JavaScript value to the parameter's type.
    asyncFunctions[name] = { args, promise -> settle(promise) { body(args[0] as P0) } }
  }

  /** A last parameter of type Promise is handed the host's promise, which the body settles. */
  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1, Promise) -> Any?) {
    asyncFunctions[name] = { args, promise ->
      try {
        body(args[0] as P0, args[1] as P1, promise)
      } catch (error: Throwable) {
        promise.reject(error.javaClass.simpleName, error.message, error)
      }
    }
  }

  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun OnActivityDestroys(body: () -> Unit) {
    activityDestroysHandlers += body
  }

  fun OnNewIntent(body: (Intent) -> Unit) {
    newIntentHandlers += body
  }

  fun OnDestroy(body: () -> Unit) {
    destroyHandlers += body
  }

  /** The body's value resolves the promise (Unit as null); an exception it throws rejects it. */
  @PublishedApi internal fun settle(promise: Promise, body: () -> Any?) {
    val result = try {
      body()
    } catch (error: Throwable) {
      promise.reject(error.javaClass.simpleName, error.message, error)
      return
    }
    promise.resolve(if (result == Unit) null else result)
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData {
  val builder = ModuleDefinitionBuilder().apply(block)
  return ModuleDefinitionData(
    builder.name,
    builder.asyncFunctions.toMap(),
    builder.functions.toMap(),
    builder.activityDestroysHandlers.toList(),
    builder.newIntentHandlers.toList(),
    builder.destroyHandlers.toList(),
  )
}
