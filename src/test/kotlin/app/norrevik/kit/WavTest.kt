/*
 * Checks the WAV helpers against each other and against fixed bytes. What encode and header write
 * must come back through layout and sample. Header fields must sit at their standard offsets, 16-
 * and 24-bit samples must sign-extend, and layout must refuse files it cannot play.
 */
package app.norrevik.kit

import app.norrevik.kit.audio.Wav
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.nio.ByteBuffer
import java.nio.ByteOrder

class WavTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun encodedFileReadsBackThroughLayoutAndSample() {
        // encode starts at frame 1, so its 3 frames cover src[2..7].
        val src = floatArrayOf(0f, 0f, 0.5f, -0.5f, 1f, -1f, 0.25f, 2f) // 4 stereo frames; 2 clamps to 1
        for (bits in intArrayOf(16, 24)) {
            val pcm = ByteArray(3 * Wav.frameBytes(bits))
            val n = Wav.encode(src, 1, 3, bits, pcm)
            assertEquals(pcm.size, n)
            val file = tmp.newFile("t$bits.wav")
            file.writeBytes(Wav.header(44100, bits, 2, n.toLong()) + pcm)
            val l = Wav.layout(file)!!
            assertEquals(listOf(44100, bits, 2, 3L), listOf(l.sampleRate, l.bits, l.channels, l.frames))
            val data = file.readBytes()
            // Interleaved samples are read from the raw file bytes, bits/8 bytes apart after the
            // header.
            val back = FloatArray(6) { Wav.sample(data, Wav.HEADER_BYTES + it * bits / 8, bits) }
            assertArrayEquals(src.copyOfRange(2, 8).map { it.coerceIn(-1f, 1f) }.toFloatArray(), back, 1e-4f)
        }
    }

    @Test fun headerFieldsAndSignExtension() {
        val h = ByteBuffer.wrap(Wav.header(44100, 16, 2, 1000)).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(h.array(), 0, 4)); assertEquals("data", String(h.array(), 36, 4))
        // 1036 is the data size plus 36, and 176400 is 44100 × 2 channels × 2 bytes.
        assertEquals(listOf(1036, 16, 176400, 1000), listOf(h.getInt(4), h.getInt(16), h.getInt(28), h.getInt(40)))
        assertEquals(listOf<Short>(1, 2, 4, 16), listOf(h.getShort(20), h.getShort(22), h.getShort(32), h.getShort(34)))
        // 2^33 does not fit the 32-bit field, so the field is written as all ones and reads back
        // as -1.
        assertEquals(-1, ByteBuffer.wrap(Wav.header(8000, 24, 1, 1L shl 33)).order(ByteOrder.LITTLE_ENDIAN).getInt(40)) // capped
        val b = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0, 0, 0x80.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0x7F)
        // FF FF FF is -1 in 24 bits. Scaling divides by 8 388 607, so 00 00 80 on the next line
        // lands just under -1f.
        assertEquals(-1f / 8_388_607, Wav.sample(b, 0, 24), 0f)
        assertEquals(-8_388_608f / 8_388_607, Wav.sample(b, 3, 24), 0f)
        assertEquals(1f, Wav.sample(b, 6, 24), 0f)
        // Offset 4 read as 16 bits is 00 80, which is -32768.
        assertEquals(-32_768f / 32_767, Wav.sample(b, 4, 16), 0f)
    }

    @Test fun layoutRejectsWhatIsNotAPlayableWav() {
        val good = Wav.header(48000, 16, 1, 4)
        fun file(bytes: ByteArray) = tmp.newFile().apply { writeBytes(bytes) }
        assertNull(Wav.layout(tmp.root.resolve("missing.wav")))
        assertNull(Wav.layout(file(good.copyOf(40))))
        assertNull(Wav.layout(file(good.copyOf().also { it[0] = 'X'.code.toByte() } + ByteArray(4))))
        assertNull(Wav.layout(file(Wav.header(48000, 8, 1, 4) + ByteArray(4))))
        assertNull(Wav.layout(file(Wav.header(48000, 16, 3, 6) + ByteArray(6))))
        assertEquals(2L, Wav.layout(file(good + ByteArray(5)))!!.frames) // trimmed to whole frames
    }
}
