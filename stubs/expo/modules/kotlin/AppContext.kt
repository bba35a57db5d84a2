// Stand-in for the Expo modules host (expo-modules-core): the context the host hands a module.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
