package app.norrevik.kit.audio

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** WAV header and PCM helpers: interleaved float stereo in, 16- or 24-bit PCM out. */
object Wav {

    /** Bytes per frame: 3 bytes per sample at 24 bits, otherwise 2. */
    fun frameBytes(bits: Int, channels: Int = 2) = (if (bits == 24) 3 else 2) * channels

    fun header(sampleRate: Int, bits: Int, channels: Int, dataBytes: Long): ByteArray =
        ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN).apply {
            val blockAlign = channels * bits / 8
            // The RIFF size is everything after the first 8 bytes. Sizes past 4 GiB are capped so
            // the unsigned 32-bit field reads as its maximum instead of wrapping.
            put("RIFF".toByteArray(Charsets.US_ASCII)); putInt((36 + dataBytes).coerceAtMost(0xFFFFFFFFL).toInt())
            put("WAVE".toByteArray(Charsets.US_ASCII)); put("fmt ".toByteArray(Charsets.US_ASCII))
            putInt(16); putShort(1) // PCM
            putShort(channels.toShort())
            // Byte rate for 44100 Hz stereo 16-bit is 44100 × 4 = 176400.
            putInt(sampleRate); putInt(sampleRate * blockAlign)
            putShort(blockAlign.toShort()); putShort(bits.toShort())
            put("data".toByteArray(Charsets.US_ASCII)); putInt(dataBytes.coerceAtMost(0xFFFFFFFFL).toInt())
        }.array()

    /** Interleaved frames [offset, offset+frames) of a float stereo buffer → PCM bytes. Returns bytes written. */
    fun encode(src: FloatArray, offFrames: Int, frames: Int, bits: Int, dst: ByteArray): Int {
        var o = 0
        // The source is always stereo. dst must hold frames × 2 × bytes per sample.
        val s0 = offFrames * 2
        val s1 = s0 + frames * 2
        if (bits == 24) {
            for (i in s0 until s1) {
                // Clamping keeps out-of-range floats from wrapping around. Arithmetic shifts keep
                // negative samples in two's complement.
                val v = (src[i].coerceIn(-1f, 1f) * 8_388_607).toInt()
                dst[o++] = v.toByte()
                dst[o++] = (v shr 8).toByte()
                dst[o++] = (v shr 16).toByte()
            }
        } else {
            for (i in s0 until s1) {
                val v = (src[i].coerceIn(-1f, 1f) * 32_767).toInt()
                dst[o++] = v.toByte()
                dst[o++] = (v shr 8).toByte()
            }
        }
        return o
    }

    /** Decodes one little-endian PCM sample at offset o to a float. */
    fun sample(buf: ByteArray, o: Int, bits: Int): Float =
        if (bits == 24) {
            // The top byte is left signed so 24-bit values sign-extend.
            val v = (buf[o].toInt() and 0xFF) or ((buf[o + 1].toInt() and 0xFF) shl 8) or (buf[o + 2].toInt() shl 16)
            v / 8_388_607f
        } else {
            val v = (buf[o].toInt() and 0xFF) or (buf[o + 1].toInt() shl 8)
            v / 32_767f
        }

    /** Reads a WAV file's format from its header — or null if it isn't one we can play. */
    @Throws(IOException::class)
    fun layout(file: File): Layout? {
        if (!file.isFile || file.length() < HEADER_BYTES) return null
        val h = ByteArray(HEADER_BYTES)
        RandomAccessFile(file, "r").use { it.readFully(h) }
        val b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
        if (String(h, 0, 4, Charsets.US_ASCII) != "RIFF" || String(h, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        // These fixed offsets assume the canonical 44-byte header, with fmt first and data at byte
        // 44.
        val channels = b.getShort(22).toInt()
        val rate = b.getInt(24)
        val bits = b.getShort(34).toInt()
        if (channels !in 1..2 || rate <= 0 || (bits != 16 && bits != 24)) return null
        // Data size comes from the file length, trimmed to whole frames.
        val data = ((file.length() - HEADER_BYTES) / (channels * bits / 8)) * (channels * bits / 8)
        return Layout(rate, bits, channels, data)
    }

    const val HEADER_BYTES = 44

    class Layout(val sampleRate: Int, val bits: Int, val channels: Int, val dataBytes: Long) {
        /**
         * The floor of 1 keeps frames from dividing by zero.
         */
        val bytesPerFrame get() = maxOf(1, channels * bits / 8)
        val frames get() = dataBytes / bytesPerFrame
    }
}
