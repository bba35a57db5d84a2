// Stand-in for the Expo modules host (expo-modules-core): what a function receives to settle
// its call from JavaScript.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
