/*
 * Validates WebSocket close status codes and XOR-masks frame payloads in place through an okio
 * buffer cursor; checkCloseCode turns any validation message into an IllegalArgumentException.
 */
package app.websocket.frame

import okio.Buffer

object WebSocketProtocol {

    fun getStatusCodeExceptionMessage(statusCode: Int): String? {
        // For example 999 or 5000 fails the range check, 1005 gets the reserved message, and 1000
        // or 3000 returns null.
        return if (statusCode in 1000..4999) {
            // Status codes 1004-1006 and 1015-2999 are reserved and must not be set by endpoints.
            if (statusCode in 1004..1006 || statusCode in 1015..2999) {
                "Code $statusCode is reserved and may not be used."
            } else {
                null
            }
        } else {
            "Code must be in range [1000,5000): $statusCode"
        }
    }

    fun unmask(cursor: Buffer.UnsafeCursor, key: ByteArray) {
        val keySize = key.size
        var i = 0
        do {
            val content = cursor.data
            var n = cursor.start
            val nEnd = cursor.end
            if (content != null) {
                while (n < nEnd) {
                    // The key position carries across segments, so payload byte k is XORed with
                    // key[k % keySize]; applying the same key twice restores the data.
                    val keyIndex = i % keySize
                    content[n] = (content[n].toInt() xor key[keyIndex].toInt()).toByte()
                    n++
                    i = keyIndex + 1
                }
            }
        } while (cursor.next() != -1)
    }

    fun checkCloseCode(code: Int) {
        getStatusCodeExceptionMessage(code)?.let {
            throw IllegalArgumentException(it)
        }
    }
}
