package app.websocket.frame

import okhttp3.internal.ws.MessageDeflater
import okio.Buffer
import okio.BufferedSink
import okio.ByteString
import java.io.Closeable
import java.io.IOException
import java.util.Random

/**
 * Writes frames onto one sink. Client frames get a fresh random mask key each time, and server
 * frames are unmasked. After writeClose, every further write throws IOException.
 */
class WebSocketWriter(
    private val isClient: Boolean,
    private val sink: BufferedSink,
    private val random: Random,
    private val perMessageDeflate: Boolean,
    private val noContextTakeover: Boolean,
    private val minimumDeflateSize: Long,
) : Closeable {
    private val messageBuffer = Buffer()
    private val sinkBuffer: Buffer = sink.buffer
    private var closed = false
    private val maskKey: ByteArray? = if (isClient) ByteArray(4) else null
    private val maskCursor: Buffer.UnsafeCursor? = if (isClient) Buffer.UnsafeCursor() else null

    /** The [MessageDeflater] shared across messages in this connection. */
    private var messageDeflater: MessageDeflater? = null

    /**
     * Send a close frame with optional code and reason.
     *
     * @param code Status code or `0`.
     * @param reason Reason for close frame or `null`.
     * @throws IOException when a close frame was written previously.
     */
    fun writeClose(code: Int, reason: ByteString?) {
        var payload = ByteString.EMPTY
        if (code != 0 || reason != null) {
            if (code != 0) {
                WebSocketProtocol.checkCloseCode(code)
            }
            val buffer = Buffer().apply {
                // The payload is the 2-byte big-endian code followed by the reason bytes.
                writeShort(code)
                if (reason != null) write(reason)
            }
            payload = buffer.readByteString()
        }
        try {
            writeControlFrame(8, payload)
        } finally {
            // Set even if the write fails, so no frame can follow an attempted close.
            closed = true
        }
    }

    private fun writeControlFrame(opcode: Int, payload: ByteString) {
        if (closed) throw IOException("closed")

        val payloadSize: Int = payload.size
        // Control frame lengths must fit the 7-bit length field.
        if (payloadSize > 125L) {
            throw IllegalArgumentException("Payload size must be less than or equal to 125")
        }

        // 128 is the FIN bit, so control frames are always sent as single frames.
        sinkBuffer.writeByte(opcode or 128)
        if (isClient) {
            sinkBuffer.writeByte(payloadSize or 128)
            random.nextBytes(maskKey!!)
            sinkBuffer.write(maskKey)

            if (payloadSize > 0) {
                // Record where the payload starts so masking skips the header bytes already in the
                // buffer.
                val payloadOffset = sinkBuffer.size
                sinkBuffer.write(payload)
                sinkBuffer.readAndWriteUnsafe(maskCursor!!)
                maskCursor.seek(payloadOffset)
                WebSocketProtocol.unmask(maskCursor, maskKey)
                maskCursor.close()
            }
        } else {
            sinkBuffer.writeByte(payloadSize)
            sinkBuffer.write(payload)
        }

        // Control frames are flushed at once, while message frames below are only emitted.
        sink.flush()
    }

    fun writeMessageFrame(formatOpcode: Int, data: ByteString) {
        if (closed) throw IOException("closed")

        // Staged in messageBuffer so that deflating and masking change a private copy rather than
        // the caller's data.
        messageBuffer.write(data)

        var b0 = formatOpcode or 128
        // The threshold compares the uncompressed size, but the length header below uses the size
        // after deflation.
        if (perMessageDeflate && data.size >= minimumDeflateSize) {
            val messageDeflater = messageDeflater ?: MessageDeflater(noContextTakeover).also {
                messageDeflater = it
            }
            messageDeflater.deflate(messageBuffer)
            // Also set the RSV1 bit for a compressed message.
            b0 = formatOpcode or 0xc0
        }

        val dataSize = messageBuffer.size
        sinkBuffer.writeByte(b0)

        if (isClient) {
            // Set the mask bit.
            if (dataSize <= 125L) {
                // Length encoding is up to 125 inline, 126 plus 16 bits, or 127 plus 64 bits. A
                // 300-byte client frame gets 0xFE and then 0x012C.
                sinkBuffer.writeByte(128 or dataSize.toInt())
            } else if (dataSize <= 65535L) {
                sinkBuffer.writeByte(128 or 126)
                sinkBuffer.writeShort(dataSize.toInt())
            } else {
                sinkBuffer.writeByte(128 or 127)
                sinkBuffer.writeLong(dataSize)
            }

            // Mask the data and write it to the sink buffer.
            random.nextBytes(maskKey!!)
            sinkBuffer.write(maskKey)
            if (dataSize > 0L) {
                messageBuffer.readAndWriteUnsafe(maskCursor!!)
                maskCursor.seek(0L)
                WebSocketProtocol.unmask(maskCursor, maskKey)
                maskCursor.close()
            }
        } else {
            // Don't set the mask bit.
            if (dataSize <= 125L) {
                sinkBuffer.writeByte(dataSize.toInt())
            } else if (dataSize <= 65535L) {
                sinkBuffer.writeByte(126)
                sinkBuffer.writeShort(dataSize.toInt())
            } else {
                sinkBuffer.writeByte(127)
                sinkBuffer.writeLong(dataSize)
            }
        }

        // Moves exactly dataSize bytes, leaving messageBuffer empty for the next message.
        sinkBuffer.write(messageBuffer, dataSize)

        // Emit the buffered bytes to the underlying sink.
        sink.emit()
    }

    /**
     * Write a message payload as a ping.
     *
     * @param payload must be less than or equal to 125 bytes in size.
     * @throws IOException when a close frame was written previously.
     */
    fun writePing(payload: ByteString) {
        writeControlFrame(9, payload)
    }

    /**
     * Write a message payload as a pong.
     *
     * @param payload must be less than or equal to 125 bytes in size.
     * @throws IOException when a close frame was written previously.
     */
    fun writePong(payload: ByteString) {
        writeControlFrame(10, payload)
    }

    /**
     * Releases the message deflater, if one was created.
     */
    override fun close() {
        messageDeflater?.close()
    }
}
