/*
 * Call options record holding invocationId, empty by default, and timeoutMs, zero by default.
 */
package expo.modules.inference

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class CallOptions : Record {
  @Field var invocationId: String = ""
  @Field var timeoutMs: Long = 0L
}
