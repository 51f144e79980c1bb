// Stand-in for the M-VAVE FM-1 (NorreVik Kit firmware) on a USB cable: the USB-MIDI device Fm1Link
// talks to. It keeps two user-sample slots and four tracks as real state and answers every request
// from what it was sent. The MIDI shadows beside it make it appear to the app's MidiManager.
package app.norrevik.stubs.fm1

import android.content.Context
import android.content.pm.PackageManager
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.media.midi.MidiReceiver
import android.os.Bundle
import android.os.Handler
import app.norrevik.kit.fm1.Fm1Link
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.CRC32
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

object Fm1Device {
    private const val CAPACITY = 154_624
    private const val SLOT_BYTES = 512 + CAPACITY
    private val HEADER = byteArrayOf(0x7d, 0x46, 0x4c)
    // Global parameters by id (ENG is the selected track's engine; 4 plays samples).
    private val GLOBALS = listOf("VOL", "BPM", "ENG", "SWG")
    // The instrument parameter's id and its values' names; the user slots come last.
    private const val PE = 3
    private val SOUNDS = listOf("PIANO", "EPIANO", "BASS", "PAD", "LEAD", "BELL", "KIT", "USR1", "USR2")

    private class Slot {
        val image = ByteArray(SLOT_BYTES)
        var name = ""
        var zones = emptyList<IntArray>() // offset, length, rate, note
        var check = "empty"
    }

    private val slots = List(2) { Slot() }
    private val engines = IntArray(4)
    private val sounds = IntArray(4)
    private val globals = intArrayOf(100, 120, 0, 0)
    private var current = 0

    /** The device as the MidiManager lists it; null while unplugged. */
    @Volatile internal var info: MidiDeviceInfo? = null
        private set
    /** The app's receiver, connected to our output port: where replies go. */
    @Volatile internal var receiver: MidiReceiver? = null
    internal val callbacks = ConcurrentHashMap<MidiManager.DeviceCallback, Handler>()
    // Replies leave from the device's own thread, as they would over USB.
    private val wire = Executors.newSingleThreadExecutor { Thread(it, "FM-1").apply { isDaemon = true } }
    private var frame: ByteArrayOutputStream? = null

    /** The cable goes in: the phone gets MIDI, and the FM-1 (1 in, 1 out) is listed and announced. */
    fun plug(context: Context) {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_MIDI, true)
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, IMidiManager.Default())
        val props = Bundle().apply {
            putString(MidiDeviceInfo.PROPERTY_NAME, "FM-1")
            putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, "M-VAVE")
            putString(MidiDeviceInfo.PROPERTY_PRODUCT, "FM-1")
        }
        val i = MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 1, 1, 1, arrayOf("FM-1 IN"), arrayOf("FM-1 OUT"),
            props, false, MidiDeviceInfo.PROTOCOL_UNKNOWN)
        info = i
        callbacks.forEach { (cb, h) -> h.post { cb.onDeviceAdded(i) } }
    }

    /** The cable comes out: the device is gone, and what it was sending with it. */
    fun unplug() {
        val i = info ?: return
        info = null
        receiver = null
        callbacks.forEach { (cb, h) -> h.post { cb.onDeviceRemoved(i) } }
    }

    /** The device's state: plugged or not, each slot, each track. */
    @Synchronized fun describe(): String = buildString {
        append("FM-1: ").append(if (info != null) "plugged" else "unplugged").append('\n')
        slots.forEachIndexed { k, s ->
            append("USR${k + 1}: ")
            if (s.zones.isNotEmpty()) append("\"${s.name}\", ${s.zones.size} zones, ${s.zones.sumOf { it[1] }} bytes, ")
                .append("notes ${s.zones.joinToString(" ") { "${it[3]}" }}, rates ${s.zones.joinToString(" ") { "${it[2]}" }}, ")
            append(s.check).append('\n')
        }
        for (t in 0 until 4) append("TRACK ${t + 1}${if (t == current) " (selected)" else ""}: engine ${engines[t]}, " +
            "sound ${SOUNDS.getOrElse(sounds[t]) { "${sounds[t]}" }}\n")
    }

    /** Bytes the app sent to our input port; handled on the device's thread. */
    internal fun receive(bytes: ByteArray) {
        if (info == null) return
        wire.execute {
            for (x in bytes) {
                val b = x.toInt() and 0xff
                when {
                    b == 0xf0 -> frame = ByteArrayOutputStream()
                    b == 0xf7 -> frame?.let { frame = null; handle(it.toByteArray()) }
                    b >= 0x80 -> frame = null
                    else -> frame?.write(b)
                }
            }
        }
    }

    private fun handle(f: ByteArray) {
        if (f.size < 4 || !f.copyOf(3).contentEquals(HEADER)) return
        val cmd = f[3].toInt()
        val a = IntArray(f.size - 4) { f[it + 4].toInt() }
        // A request too short to read goes unanswered, as an unknown one does.
        val out = synchronized(this) { runCatching { answer(cmd, a) }.getOrNull() } ?: return
        val msg = byteArrayOf(0xf0.toByte()) + HEADER + cmd.toByte() + out + 0xf7.toByte()
        receiver?.send(msg, 0, msg.size)
    }

    private fun answer(cmd: Int, a: IntArray): ByteArray? = when (cmd) {
        Fm1Link.Cmd.INFO -> "FM-1".toByteArray() + byteArrayOf(0, 1, 0, GLOBALS.size.toByte(), 4, PE.toByte())
        Fm1Link.Cmd.SMP_BEGIN -> slots.getOrNull(a[0]).let { s ->
            s?.apply { image.fill(0); zones = emptyList(); name = ""; check = "empty" }
            bytes(a[0], if (s == null) 1 else 0)
        }
        Fm1Link.Cmd.SMP_WRITE -> {
            val off = a[1] or (a[2] shl 7) or (a[3] shl 14)
            val data = unpack7(a, 4)
            val s = slots.getOrNull(a[0])
            val ok = s != null && off >= 512 && off + data.size <= SLOT_BYTES
            if (ok) data.copyInto(s!!.image, off)
            bytes(a[0], a[1], a[2], a[3], if (ok) 0 else 1)
        }
        Fm1Link.Cmd.SMP_END -> slots.getOrNull(a[0]).let { s ->
            val code = if (s == null) 1 else store(s, unpack7(a, 1))
            bytes(a[0], code)
        }
        Fm1Link.Cmd.TRACK -> if (a.isEmpty()) {
            byteArrayOf(current.toByte()) + (0 until 4).flatMap { t ->
                listOf(t, 0, engines[t], sounds[t] and 0x7f, sounds[t] shr 7, 100)
            }.let { bytes(*it.toIntArray()) }
        } else {
            if (a[0] in 0 until 4) current = a[0]
            bytes(current)
        }
        Fm1Link.Cmd.DESC -> describeParam(a[0], a[1])
        Fm1Link.Cmd.SET -> {
            val v = value(a, 2)
            if (a[0] == 1 && a[1] in GLOBALS.indices) {
                if (GLOBALS[a[1]] == "ENG") engines[current] = v else globals[a[1]] = v
            }
            bytes(a[0], a[1], 0)
        }
        Fm1Link.Cmd.TRACK_PARAM -> {
            if (a[0] in 0 until 4 && a[1] == PE) sounds[a[0]] = value(a, 2)
            bytes(a[0], a[1], 0)
        }
        else -> null // not a request this firmware knows
    }

    // DESC: kind 1 = a global parameter, kind 0 = a track parameter with its values' names.
    private fun describeParam(kind: Int, id: Int): ByteArray {
        val head = bytes(kind, id, 0)
        if (kind == 1 && id in GLOBALS.indices) {
            val eng = GLOBALS[id] == "ENG"
            return head + Fm1Link.v14(0) + Fm1Link.v14(if (eng) 7 else 127) +
                Fm1Link.v14(if (eng) engines[current] else globals[id]) + text(GLOBALS[id])
        }
        if (kind == 0 && id == PE) {
            return head + Fm1Link.v14(0) + Fm1Link.v14(SOUNDS.size - 1) + Fm1Link.v14(sounds[current]) +
                text("SND") + text("") + SOUNDS.fold(ByteArray(0)) { acc, n -> acc + text(n) }
        }
        return bytes(kind, id, 1)
    }

    // Checks the header against what was written: 2 header, 5 zones, 1 size, 3 data check, 0 stored.
    private fun store(s: Slot, h: ByteArray): Int {
        val b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
        if (h.size < 28 || String(h, 0, 4, Charsets.US_ASCII) != "FLS1") return refuse(s, 2, "header")
        val n = b.getInt(20)
        if (n !in 1..16) return refuse(s, 5, "zones")
        if (h.size != 28 + n * 16) return refuse(s, 2, "header")
        val zones = (0 until n).map { k -> 24 + k * 16 }
            .map { at -> intArrayOf(b.getInt(at), b.getInt(at + 4), b.getInt(at + 8), h[at + 12].toInt() and 0xff) }
        val end = zones.maxOf { it[0].toLong() + it[1] }
        if (zones.any { it[0] < 0 || it[1] <= 0 || it[2] !in 1..176_400 } || end > CAPACITY) return refuse(s, 1, "size")
        if (CRC32().apply { update(s.image, 512, end.toInt()) }.value.toInt() != b.getInt(24 + n * 16))
            return refuse(s, 3, "data check")
        s.name = String(h, 4, 16, Charsets.US_ASCII).trimEnd('\u0000')
        s.zones = zones
        s.check = "data check passed"
        return 0
    }

    private fun refuse(s: Slot, code: Int, why: String): Int {
        s.zones = emptyList()
        s.check = "empty, refused ($why)"
        return code
    }

    // pack7 undone: a byte of high bits, then up to seven bytes of low bits.
    private fun unpack7(a: IntArray, from: Int): ByteArray {
        val out = ByteArrayOutputStream()
        var i = from
        while (i < a.size) {
            val high = a[i]
            for (k in 0 until minOf(7, a.size - i - 1)) out.write(a[i + 1 + k] or (if (high shr k and 1 != 0) 0x80 else 0))
            i += 8
        }
        return out.toByteArray()
    }

    private fun value(a: IntArray, at: Int) = ((a[at + 1] shl 7) or a[at]) - 8192
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun text(s: String) = s.toByteArray(Charsets.US_ASCII) + 0
}
