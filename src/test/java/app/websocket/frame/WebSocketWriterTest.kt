/*
 * Checks WebSocketWriter's framing against the exact bytes read back from an okio Buffer. A server
 * sends unmasked frames, and a client masks its payload with a four-byte key. A message at the
 * deflate threshold is compressed and flagged, while one just below it is not. Close codes outside
 * the allowed set are refused, and nothing reaches the sink after a close.
 */
package app.websocket.frame

import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.IOException
import java.util.Random

class WebSocketWriterTest {
  private val sink = Buffer()

  /**
   * The Random is seeded, so a client's masking key is the same on every run.
   */
  private fun writer(isClient: Boolean = false, minimumDeflateSize: Long = 1024) =
    WebSocketWriter(isClient, sink, Random(7), perMessageDeflate = true, noContextTakeover = false, minimumDeflateSize)

  @Test
  fun serverWritesUnmaskedTextAndCloseFrames() {
    val writer = writer()
    writer.writeMessageFrame(1, "hello".encodeUtf8())
    writer.writeClose(1000, "bye".encodeUtf8())
    // 0x81 is FIN plus the text opcode and 0x88 is FIN plus close; each is followed by the
    // unmasked length, and 03e8 is close code 1000 in big-endian ahead of the reason.
    assertEquals("8105" + "hello".encodeUtf8().hex() + "8805" + "03e8" + "bye".encodeUtf8().hex(), sink.readByteString().hex())
  }

  @Test
  fun clientFrameUnmasksBackToItsPayload() {
    val payload = "a client message".encodeUtf8()
    writer(isClient = true).writeMessageFrame(2, payload)
    assertEquals(0x82, sink.readByte().toInt() and 0xff)
    // The length byte carries the mask bit 0x80, and the 16-byte payload fits the seven-bit
    // length.
    assertEquals(0x80 or payload.size, sink.readByte().toInt() and 0xff)
    val key = sink.readByteArray(4)
    val masked = sink.readByteArray()
    val unmasked = ByteArray(masked.size) { (masked[it].toInt() xor key[it % 4].toInt()).toByte() }
    assertArrayEquals(payload.toByteArray(), unmasked)
  }

  @Test
  fun messageFromTheDeflateThresholdIsCompressedWithRsv1() {
    writer(minimumDeflateSize = 64).writeMessageFrame(1, ByteArray(63).toByteString())
    assertEquals(0x81, sink.readByte().toInt() and 0xff)
    assertEquals(63, sink.readByte().toInt())
    sink.clear()

    writer(minimumDeflateSize = 64).writeMessageFrame(1, ByteArray(64).toByteString())
    // 0xc1 is 0x81 with RSV1 set, which marks a compressed message.
    assertEquals(0xc1, sink.readByte().toInt() and 0xff)
    val length = sink.readByte().toInt()
    assertEquals(length.toLong(), sink.size)
    // Sixty-four zero bytes deflate to fewer than 64, and the one-byte length has to account for
    // everything left in the sink.
    assertEquals(true, length < 64)
  }

  @Test
  fun reservedAndOutOfRangeCloseCodesAreRefused() {
    for (code in listOf(999, 1004, 1005, 1006, 1015, 2999, 5000)) {
      assertThrows(IllegalArgumentException::class.java) { writer().writeClose(code, null) }
    }
    for (code in listOf(1000, 1003, 1007, 1014, 3000, 4999)) writer().writeClose(code, null)
  }

  @Test
  fun noFrameIsWrittenAfterClose() {
    val writer = writer()
    writer.writeClose(1000, null)
    val written = sink.size
    assertThrows(IOException::class.java) { writer.writePing("p".encodeUtf8()) }
    assertThrows(IOException::class.java) { writer.writeMessageFrame(1, "late".encodeUtf8()) }
    assertEquals(written, sink.size)
  }
}
