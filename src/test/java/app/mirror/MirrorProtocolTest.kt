/*
 * Plain JUnit tests of MirrorProtocol. A frame is one type byte, a big-endian unsigned 32-bit
 * length and the payload. Types are limited to 0..255, and payloads to 10 MiB on both write and
 * read. Further tests cover the hello JSON, conversion to four-byte Annex B start codes, and how
 * error text is chosen.
 */
package app.mirror

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

class MirrorProtocolTest {
    private fun written(type: Int, payload: ByteArray) =
        ByteArrayOutputStream().also { MirrorProtocol.writeFrame(DataOutputStream(it), type, payload) }.toByteArray()

    private fun read(bytes: ByteArray) = MirrorProtocol.readFrame(DataInputStream(ByteArrayInputStream(bytes)))

    @Test fun framesRoundTripWithTypeAndBigEndianLength() {
        val bytes = written(255, byteArrayOf(9, 8, 7))
        // Type 255 is written as the byte -1, followed by length 3 as 0, 0, 0, 3.
        assertArrayEquals(byteArrayOf(-1, 0, 0, 0, 3, 9, 8, 7), bytes)
        val frame = read(bytes)
        assertEquals(255, frame.type)
        assertArrayEquals(byteArrayOf(9, 8, 7), frame.payload)
        assertEquals(0, read(written(4, ByteArray(0))).payload.size)
    }

    @Test fun payloadsOverTenMebibytesAreRefusedOnBothSides() {
        // One byte over 10485760 is refused on write, while exactly the limit round-trips.
        assertThrows(IllegalArgumentException::class.java) { written(1, ByteArray(10485761)) }
        assertEquals(10485760, read(written(1, ByteArray(10485760))).payload.size)
        // Length bytes 0, -96, 0, 1 read as 0x00A00001 = 10485761, one over the limit. The input
        // ends there, so the exception comes from the length check, not from reading a payload.
        assertThrows(OutputSpaceException::class.java) { read(byteArrayOf(1, 0, -96, 0, 1)) }
        // the length is unsigned: 0xFFFFFFFF is over the limit, not -1
        assertThrows(OutputSpaceException::class.java) { read(byteArrayOf(1, -1, -1, -1, -1)) }
    }

    @Test fun typesOutside0To255AreRefused() {
        assertThrows(IllegalArgumentException::class.java) { written(256, ByteArray(0)) }
        assertThrows(IllegalArgumentException::class.java) { written(-1, ByteArray(0)) }
    }

    @Test fun helloCarriesTheSessionParameters() {
        // version 1, iframe_interval 2 and audio_codec AAC are set by the encoder itself;
        // HelloPayload carries none of them.
        val json = JSONObject(String(MirrorProtocol.encodeHello(HelloPayload(1280, 720, 60, 4000000, true, 48000, 2, "Pixel")), Charsets.UTF_8))
        assertEquals(1, json.getInt("version"))
        assertEquals(1280, json.getInt("width"))
        assertEquals(720, json.getInt("height"))
        assertEquals(60, json.getInt("fps"))
        assertEquals(4000000, json.getInt("bitrate"))
        assertEquals(2, json.getInt("iframe_interval"))
        assertEquals(true, json.getBoolean("audio"))
        assertEquals("AAC", json.getString("audio_codec"))
        assertEquals(48000, json.getInt("audio_sample_rate"))
        assertEquals(2, json.getInt("audio_channels"))
        assertEquals("Pixel", json.getString("device_name"))
    }

    @Test fun toAnnexBStartsEveryUnitWithAFourByteStartCode() {
        val four = byteArrayOf(0, 0, 0, 1, 0x67)
        // A unit that already starts with 0, 0, 0, 1 comes back as the same array.
        assertSame(four, MirrorProtocol.toAnnexB(four))
        // A three-byte start code gets one more zero. A unit with no start code, even an empty
        // one, gets all four bytes prepended.
        assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x68), MirrorProtocol.toAnnexB(byteArrayOf(0, 0, 1, 0x68)))
        assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x65, 1), MirrorProtocol.toAnnexB(byteArrayOf(0x65, 1)))
        assertArrayEquals(byteArrayOf(0, 0, 0, 1), MirrorProtocol.toAnnexB(ByteArray(0)))
    }

    @Test fun errorMessagesComeFromMessageThenStatus() {
        fun parse(text: String) = MirrorProtocol.parseErrorMessage(text.toByteArray())
        // message wins over status, and status is used when message is missing. With neither, or
        // with text that is not JSON, the fixed fallback text is returned.
        assertEquals("busy", parse("""{"message":"busy","status":"x"}"""))
        assertEquals("locked", parse("""{"status":"locked"}"""))
        assertEquals("未知错误", parse("""{"code":3}"""))
        assertEquals("未知错误", parse("not json"))
    }
}
