/*
 * Checks Fm1Slot's slot image. build lays out zones in a little-endian header with a CRC32 of the
 * data, and refuses too much data, too many zones or none. The test also covers 8-bit encode and
 * decode, float conversion to 16 bits, and pack7's 7-bit groups.
 */
package app.norrevik.kit.fm1

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Fm1SlotTest {
    private fun zones(vararg sizes: Int) = sizes.mapIndexed { i, n -> Fm1Slot.Zone(ShortArray(n) { (it * 97).toShort() }, 22_050.4, 60 + i) }

    @Test fun buildsWhatFitsAndRefusesTheRest() {
        val built = Fm1Slot.build("KIT", zones(100_000, 54_624))!!
        val h = ByteBuffer.wrap(built.header).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("FLS1KIT", String(built.header, 0, 7))
        // Zones are 16 bytes each from offset 24. Zone 0's offset, length and rate are at 24, 28
        // and 32; zone 1's offset, length and note are at 40, 44 and 52. The rate 22 050.4 is
        // stored as 22 050.
        assertEquals(listOf(2, 0, 100_000, 22_050, 61, 100_000, 54_624), listOf(h.getInt(20), h.getInt(24), h.getInt(28),
            h.getInt(32), h.getInt(52), h.getInt(40), h.getInt(44)))
        assertEquals(CRC32().apply { update(built.data) }.value.toInt(), h.getInt(56))
        assertNull(Fm1Slot.build("KIT", zones(100_000, 54_625)))   // one byte too long
        assertNull(Fm1Slot.build("KIT", zones(*IntArray(17) { 10 })))
        assertNull(Fm1Slot.build("KIT", emptyList()))
        assertEquals(listOf(1.0, 176_400.0), listOf(Fm1Slot.playableRate(0.2), Fm1Slot.playableRate(200_000.0)))
    }

    @Test fun eightBitsRoundDownAndPack7RoundTrips() {
        val pcm = shortArrayOf(32_767, -32_768, 255, -1, 0, 256)
        // Encoding keeps the high byte, rounding down: 255 becomes 0 and -1 becomes -256.
        assertArrayEquals(shortArrayOf(32_512, -32_768, 0, -256, 0, 256), Fm1Slot.decode(Fm1Slot.encode(pcm), pcm.size))
        // Floats clamp and scale by 32767, so 0.5 gives 16383.5, stored as 16384.
        assertArrayEquals(shortArrayOf(32_767, -32_767, 16_384), Fm1Slot.toInt16(floatArrayOf(2f, -1f, 0.5f)))

        val bytes = ByteArray(20) { (it * 37 - 128).toByte() }
        val packed = Fm1Slot.pack7(bytes, 3, 20)   // 17 bytes: groups of 7, 7 and 3
        assertEquals(17 + 3, packed.size)
        val back = (packed.indices step 8).flatMap { g ->
            (1 until minOf(8, packed.size - g)).map { k -> (packed[g + k].toInt() or ((packed[g].toInt() shr (k - 1) and 1) shl 7)).toByte() }
        }
        assertArrayEquals(bytes.copyOfRange(3, 20), back.toByteArray())
        // Every packed byte has its top bit clear, as MIDI system-exclusive data requires.
        assertEquals(true, packed.all { it >= 0 })
    }
}
