/*
 * Round-trips OSC messages through Osc.encode and Osc.decode, and pins the blob layout against
 * fixed bytes. It also checks that decode returns nothing for a malformed packet, while a bundle
 * keeps the messages parsed before a bad element.
 */
package app.norrevik.kit.control

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OscTest {
    @Test fun everyTagRoundTrips() {
        val args = listOf(7, 8L, 1.5f, 2.5, "héllo", true, false, null, Osc.Impulse)
        val m = Osc.decode(Osc.encode(Osc.Message("/a/b", args + listOf(byteArrayOf(1, 2, 3))))).single()
        assertEquals("/a/b", m.address)
        assertEquals(args, m.args.dropLast(1))
        // The blob is compared by content, since ByteArray equality is by identity.
        assertArrayEquals(byteArrayOf(1, 2, 3), m.args.last() as ByteArray)
    }

    @Test fun blobsOfWholeWordsTakeNoPadding() {
        // "/b", ",bbi", a 4-byte blob, an empty blob, then 7: as any OSC 1.0 peer writes it.
        val standard = "/b\u0000\u0000,bbi\u0000\u0000\u0000\u0000".toByteArray() +
            byteArrayOf(0, 0, 0, 4, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 7)
        assertArrayEquals(standard, Osc.encode(Osc.Message("/b", listOf(byteArrayOf(1, 2, 3, 4), ByteArray(0), 7))))
        val args = Osc.decode(standard).single().args
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), args[0] as ByteArray)
        assertEquals(0, (args[1] as ByteArray).size)
        assertEquals(7, args[2])
    }

    @Test fun malformedPacketsAreDroppedWholeAndBundlesKeepWhatCameBefore() {
        val good = Osc.encode(Osc.Message("/ok", listOf(1)))
        assertTrue(Osc.decode("/no-terminator".toByteArray()).isEmpty())
        assertTrue(Osc.decode(Osc.encode(Osc.Message("noslash"))).isEmpty())
        assertTrue(Osc.decode(good.copyOf(good.size - 2)).isEmpty()) // int cut short
        val unknownTag = good.copyOf().also { it[it.indexOf(','.code.toByte()) + 1] = 'm'.code.toByte() }
        assertTrue(Osc.decode(unknownTag).isEmpty())
        // The blob's 4-byte big-endian size field ends 5 bytes from the end, after 1 data byte and
        // 3 padding bytes. Setting its low byte to 0x7f claims 127 bytes that are not there.
        val blob = Osc.encode(Osc.Message("/b", listOf(byteArrayOf(1)))).also { it[it.size - 5] = 0x7f }
        assertTrue(Osc.decode(blob).isEmpty())
        fun element(b: ByteArray, size: Int = b.size) = java.nio.ByteBuffer.allocate(4).putInt(size).array() + b
        // The first 8 bytes of an encoded "#bundle" address are the bundle tag, and 8 zero bytes
        // stand in the time tag's place.
        val head = Osc.encode(Osc.Message("#bundle")).copyOf(8) + ByteArray(8)
        // The second element claims 999 bytes, more than remain in the packet.
        val bundle = head + element(good) + element(good, 999)
        assertEquals(listOf("/ok"), Osc.decode(bundle).map { it.address })
    }
}
