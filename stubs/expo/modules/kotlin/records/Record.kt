// Stand-in for the Expo modules host (expo-modules-core): marks a class passed as a JS object.
package expo.modules.kotlin.records

interface Record
