// Stand-in for the Expo modules host (expo-modules-core): the base class of a native module.
// The host constructs the module, sets appContext, then drives it through definition().
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
