package app.norrevik.kit.control

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Minimal OSC 1.0 packet codec on a raw ByteBuffer, no library.
 *
 * Bundles are walked (timetags ignored), each element decoded in turn.
 *
 * Type tags handled: i h f d s S b, T F N I. Any other tag drops the
 * whole message.
 */
object Osc {
    /**
     * One decoded message.
     * A boolean or null argument is just its tag - there is no bool or null payload. The impulses (OSC I type tag) collapse to the singleton [Impulse] payload. 
     */
    class Message(val address: String, val args: List<Any?> = emptyList()) {
        override fun toString() = "$address${args.joinToString(prefix = " [", postfix = "]")}"
    }

    /**
     * The OSC *impulse* type tag `I` (“Bang!”) has no value. We surface it as
     * this singleton rather than `null`, keeping it distinct from the `N` tag.
     */
    object Impulse

    /**
     * Rounds up past n to a multiple of 4, so a padded string always keeps at least one NUL:
     * pad4(2)=4, pad4(4)=8.
     */
    private fun pad4(n: Int) = (n + 4) and 3.inv()

    /** A blob has no NUL: its bytes are padded only up to a multiple of 4, blob4(4)=4, blob4(0)=0. */
    private fun blob4(n: Int) = (n + 3) and 3.inv()

    private fun putPadded(buffer: ByteBuffer, s: String) {
        val bytes = s.toByteArray()
        buffer.put(bytes)
        repeat(pad4(bytes.size) - bytes.size) { buffer.put(0) }
    }

    private fun string(buf: ByteBuffer): String {
        val start = buf.position()
        // With no NUL before the limit, get() throws BufferUnderflowException, which decode
        // catches.
        while (buf.get() != 0.toByte()) {
        }
        val end = buf.position() - 1
        // Needs an array-backed buffer; arrayOffset maps the slice's position back into the shared
        // array.
        val s = String(buf.array(), buf.arrayOffset() + start, end - start)
        buf.position(start + pad4(end - start))
        return s
    }

    /** Encode one message into its OSC byte form. */
    fun encode(m: Message): ByteArray {
        val tags = StringBuilder(",")
        // Sizes are summed first so the buffer is allocated exactly: "/a" with one Int is 4
        // address + 4 tags (",i") + 4 = 12 bytes.
        var size = pad4(m.address.toByteArray().size)
        for (a in m.args) when (a) {
            is Int -> {
                tags.append('i'); size += 4
            }

            is Long -> {
                tags.append('h'); size += 8
            }

            is Float -> {
                tags.append('f'); size += 4
            }

            is Double -> {
                tags.append('d'); size += 8
            }

            is String -> {
                tags.append('s'); size += pad4(a.toByteArray().size)
            }

            is ByteArray -> {
                tags.append('b'); size += 4 + blob4(a.size)
            }

            true -> tags.append('T')
            false -> tags.append('F')
            null -> tags.append('N')
            Impulse -> tags.append('I')
            else -> {
                tags.append('s'); size += pad4(a.toString().toByteArray().size)
            }
        }
        // The tag string's length is known only after the loop, so its padding is added here.
        val b = ByteBuffer.allocate(size + pad4(tags.length)).order(ByteOrder.BIG_ENDIAN)
        putPadded(b, m.address)
        putPadded(b, tags.toString())
        for (a in m.args) when (a) {
            is Int -> b.putInt(a)
            is Long -> b.putLong(a)
            is Float -> b.putFloat(a)
            is Double -> b.putDouble(a)
            is String -> putPadded(b, a)
            is ByteArray -> {
                b.putInt(a.size)
                b.put(a)
                repeat(blob4(a.size) - a.size) { b.put(0) }
            }

            true, false, null, Impulse -> {
            } // payload-less (tag only)
            else -> putPadded(b, a.toString())
        }
        return b.array()
    }

    /** Decode one packet into messages. On a malformed packet, returns the messages decoded before the fault. */
    fun decode(bytes: ByteArray, length: Int = bytes.size): List<Message> {
        val out = ArrayList<Message>()
        runCatching {
            // slice() makes position 0 the packet start, so offsets stay relative to the packet.
            val buffer = ByteBuffer.wrap(bytes, 0, length).slice().order(ByteOrder.BIG_ENDIAN)
            read(buffer, out)
        }
        return out
    }

    private fun read(b: ByteBuffer, out: MutableList<Message>) {
        if (!b.hasRemaining()) return
        // A leading '#' means a bundle; anything else must be an address starting with '/'.
        if (b.get(b.position()) == '#'.code.toByte()) {
            // bundle — timetag skipped, walk size-prefixed elements
            if (string(b) != "#bundle") return
            b.getLong()
            while (b.remaining() >= 4) {
                val n = b.getInt()
                if (n < 0 || n > b.remaining()) return // malformed: stop, keep what we had
                val inner = b.slice().order(ByteOrder.BIG_ENDIAN)
                // The limit keeps a nested read inside its element, and a message dropped inside
                // it does not stop the walk.
                inner.limit(n)
                read(inner, out)
                b.position(b.position() + n)
            }
            return
        }
        val address = string(b)
        if (!address.startsWith("/")) return // malformed — drop whole
        // A message without a type tag string decodes with no args.
        val tags = if (b.hasRemaining() && b.get(b.position()) == ','.code.toByte()) string(b) else ","
        val args = arrayListOf<Any?>()
        for (t in tags.drop(1)) when (t) {
            'i' -> args.add(b.getInt())
            'h' -> args.add(b.getLong())
            'f' -> args.add(b.getFloat())
            'd' -> args.add(b.getDouble())
            's', 'S' -> args.add(string(b))
            'b' -> {
                val n = b.getInt()
                // Rejects a negative or oversized blob length before allocating.
                if (n < 0 || n > b.remaining()) throw BufferUnderflowException()
                val d = ByteArray(n); b.get(d); b.position(b.position() + blob4(n) - n); args.add(d)
            }

            'T' -> args.add(true)
            'F' -> args.add(false)
            'N' -> args.add(null)
            'I' -> args.add(Impulse)
            else -> return // unhandled tag (m, arrays…) — drop whole
        }
        out.add(Message(address, args))
    }
}
