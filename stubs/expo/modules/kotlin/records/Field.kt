// Stand-in for the Expo modules host (expo-modules-core): marks a property of a Record.
package expo.modules.kotlin.records

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
