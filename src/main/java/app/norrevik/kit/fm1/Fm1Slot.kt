package app.norrevik.kit.fm1

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * The FM-1's user-sample slot: one byte a sample (8-bit signed linear), up to [CAPACITY] bytes of
 * sample data. The slot's first [HEADER_BYTES] bytes hold the header, the data follows.
 *
 * Header: "FLS1", the name (16 ASCII bytes, NUL padded), the zone count, then per zone its
 * offset into the data, its length and its rate, then its root note (one byte and three zero
 * bytes); last the CRC32 of the data. Every number is a u32, little-endian.
 */
object Fm1Slot {
    const val CAPACITY = 154_624
    const val HEADER_BYTES = 512
    const val MAX_ZONES = 16
    const val MAX_RATE = 176_400

    /** One sound of the slot: its 16-bit samples, the rate they play at and the key they sit on. */
    class Zone(val pcm: ShortArray, val rate: Double, val note: Int)

    /** A slot ready to write: [header] goes last, [data] from slot offset [HEADER_BYTES]. */
    class Built(val header: ByteArray, val data: ByteArray)

    /** A rate the FM-1 can play: a whole number of Hz, 1 to [MAX_RATE]. */
    fun playableRate(rate: Double): Double = rate.roundToLong().coerceIn(1L, MAX_RATE.toLong()).toDouble()

    /** Linear resampling from [from] Hz to [to] Hz. */
    fun resample(mono: FloatArray, from: Double, to: Double): FloatArray {
        if (mono.isEmpty() || from <= 0.0 || to <= 0.0) return FloatArray(0)
        val step = from / to
        val n = (mono.size / step).toLong().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        return FloatArray(n) { k ->
            val pos = k * step
            val i0 = pos.toInt().coerceAtMost(mono.size - 1)
            val i1 = (i0 + 1).coerceAtMost(mono.size - 1)
            val f = (pos - i0).toFloat()
            mono[i0] + (mono[i1] - mono[i0]) * f
        }
    }

    /** Floats to 16-bit: clamped to -1..1, times 32767, rounded. */
    fun toInt16(mono: FloatArray): ShortArray =
        ShortArray(mono.size) { (mono[it].coerceIn(-1f, 1f) * 32767f).roundToInt().toShort() }

    /** 16-bit to the slot's 8-bit samples, rounding down (the low byte is dropped). */
    fun encode(pcm: ShortArray): ByteArray = ByteArray(pcm.size) { (pcm[it].toInt() shr 8).toByte() }

    /** The first [n] 8-bit samples of [bytes] back to 16-bit, as the FM-1 will play them. */
    fun decode(bytes: ByteArray, n: Int): ShortArray =
        ShortArray(minOf(n, bytes.size)) { (bytes[it].toInt() shl 8).toShort() }

    /** The slot for [zones], or null with no zone, more than [MAX_ZONES], or over [CAPACITY]. */
    fun build(name: String, zones: List<Zone>): Built? {
        if (zones.isEmpty() || zones.size > MAX_ZONES) return null
        val total = zones.sumOf { it.pcm.size.toLong() }
        if (total > CAPACITY) return null
        val data = ByteArray(total.toInt())
        val header = ByteBuffer.allocate(4 + 16 + 4 + zones.size * 16 + 4).order(ByteOrder.LITTLE_ENDIAN)
        header.put("FLS1".toByteArray(Charsets.US_ASCII))
        val title = name.map { if (it.code in 32..126) it.code.toByte() else '?'.code.toByte() }.take(16)
        header.put(ByteArray(16) { title.getOrElse(it) { 0 } })
        header.putInt(zones.size)
        var offset = 0
        for (z in zones) {
            encode(z.pcm).copyInto(data, offset)
            header.putInt(offset).putInt(z.pcm.size).putInt(playableRate(z.rate).toInt())
            header.put(z.note.coerceIn(0, 127).toByte()).put(0).put(0).put(0)
            offset += z.pcm.size
        }
        header.putInt(CRC32().apply { update(data) }.value.toInt())
        return Built(header.array(), data)
    }

    /**
     * MIDI's 7-bit packing: each run of up to 7 bytes becomes one byte of their high bits (bit i
     * for byte i), then the 7 bytes with their high bit cleared.
     */
    fun pack7(bytes: ByteArray, from: Int = 0, to: Int = bytes.size): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var i = from
        while (i < to) {
            val end = minOf(i + 7, to)
            var high = 0
            for (k in i until end) if (bytes[k].toInt() and 0x80 != 0) high = high or (1 shl (k - i))
            out.write(high)
            for (k in i until end) out.write(bytes[k].toInt() and 0x7f)
            i = end
        }
        return out.toByteArray()
    }
}
