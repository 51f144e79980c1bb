package app.norrevik.kit.fm1

import android.content.Context
import android.content.pm.PackageManager
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The FM-1 over class-compliant USB-MIDI: one request out in a sysex frame,
 * one reply in. Frames are `F0 7D 'F' 'L' <cmd> <args> F7` both ways, and a
 * reply is matched to the open request by its command byte.
 *
 * The USB dance is [open] + [request] + [close]; the pure codec is in
 * [Reader] and [v14].
 */
class Fm1Link(private val context: Context) {

    object Cmd {
        const val INFO = 0x01
        const val SET = 0x03
        const val DESC = 0x05
        const val TRACK = 0x1b
        const val TRACK_PARAM = 0x1f
        const val SMP_BEGIN = 0x0b
        const val SMP_WRITE = 0x0c
        const val SMP_END = 0x0d
    }

    sealed class Failure(message: String) : Exception(message) {
        object Cancelled : Failure("cancelled")
        class NoReply(val cmd: Int) : Failure("no reply to $cmd")
        class Refused(val why: String) : Failure(why)
        object NoDevice : Failure("no device")
    }

    /** A bounds-checked read over a reply, failing as one honest [Failure.Refused]. */
    class Reader(private val bytes: ByteArray) {
        private var i = 0

        fun byte(): Int {
            if (i >= bytes.size) throw Failure.Refused("the FM-1 sent a short reply")
            return bytes[i++].toInt() and 0xff
        }

        /** Two 7-bit bytes as `(hi shl 7) or lo`, minus the 8192 centre. */
        fun value(): Int {
            val lo = byte()
            val hi = byte()
            // With lo 0x00 and hi 0x40 this gives 8192 - 8192 = 0. The range is -8192..8191.
            return ((hi shl 7) or lo) - 8192
        }

        /** A NUL-terminated string in place, the terminator consumed. */
        fun string(): String {
            val sb = StringBuilder()
            while (true) {
                val c = byte()
                if (c == 0) break
                // Each byte maps straight to the char of the same code. A missing terminator
                // throws Refused.
                sb.append(c.toChar())
            }
            return sb.toString()
        }
    }

    private var device: MidiDevice? = null
    private var toDevice: MidiInputPort? = null // what we send the FM-1
    private var fromDevice: MidiOutputPort? = null // where its replies arrive
    private val lock = Any()
    private var waiting: CompletableDeferred<ByteArray>? = null
    // The command byte the open request is waiting on; a reply is matched by it.
    private var waitingCmd = -1

    /** The name of the device we are connected to. */
    var deviceName: String = ""
        private set

    /** Open the FM-1 and start listening. Throws [Failure.NoDevice] if absent. */
    suspend fun open() {
        val info = find(context) ?: throw Failure.NoDevice
        val midi = context.getSystemService(Context.MIDI_SERVICE) as? MidiManager
            ?: throw Failure.NoDevice
        // The callback receives null when the device cannot be opened. It runs on the main thread.
        val dev = suspendCancellableCoroutine<MidiDevice?> { cont ->
            midi.openDevice(
                info,
                { cont.resume(it) },
                Handler(Looper.getMainLooper())
            )
        } ?: throw Failure.NoDevice
        device = dev
        toDevice = dev.openInputPort(0)
        fromDevice = dev.openOutputPort(0)
        // If either port failed to open, close() releases whatever did open.
        if (toDevice == null || fromDevice == null) {
            close()
            throw Failure.NoDevice
        }
        fromDevice?.connect(receiver)
        deviceName = nameOf(info)
    }

    fun close() {
        // Any waiting request is ended with Cancelled first, so it does not sit out its timeout.
        fail(Failure.Cancelled)
        // Each release is guarded on its own, so one throwing does not leave the others open.
        runCatching {
            fromDevice?.disconnect(receiver)
            fromDevice?.close()
        }
        runCatching { toDevice?.close() }
        runCatching { device?.close() }
        toDevice = null
        fromDevice = null
        device = null
    }

    /** Resolve the open request (if any) with a failure. */
    fun fail(failure: Failure) {
        // The slot is taken and cleared under the lock, so the request is failed at most once,
        // even when a reply races in.
        val pending = synchronized(lock) { waiting.also { waiting = null } }
        if (pending != null) pending.completeExceptionally(failure)
    }

    // The sysex frame being collected from the device.
    private var frame = ArrayList<Byte>()
    private var inFrame = false

    private val receiver = object : MidiReceiver() {
        override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
            // One buffer may close several frames. Each is collected here and only then matched
            // against the open request.
            val done = ArrayList<ByteArray>()
            var answered: Pair<CompletableDeferred<ByteArray>, ByteArray>? = null
            synchronized(lock) {
                for (k in offset until offset + count) {
                    val b = msg[k].toInt() and 0xff
                    if (b >= 0xf8) continue // system real-time floats above a frame
                    when {
                        b == 0xf0 -> {
                            frame = ArrayList()
                            inFrame = true
                        }
                        !inFrame -> {}
                        b == 0xf7 -> {
                            done.add(frame.toByteArray())
                            inFrame = false
                        }
                        // A status byte inside a frame drops the partial frame. The bytes after it
                        // are ignored until the next F0.
                        b and 0x80 != 0 -> inFrame = false // a status byte inside is malformed
                        else -> frame.add(b.toByte())
                    }
                }
                for (f in done) {
                    if (f.size >= 4 && f[0] == HEADER[0] && f[1] == HEADER[1] && f[2] == HEADER[2]) {
                        val w = waiting
                        // A reply to any other command is dropped and the request keeps waiting.
                        // The payload handed back starts after the command byte.
                        if (w != null && waitingCmd == f[3].toInt()) {
                            waiting = null
                            answered = w to f.copyOfRange(4, f.size)
                        }
                    }
                }
            }
            // The reply completes outside the lock, so code resumed by it can never run while the
            // receiver still holds it.
            answered?.let { it.first.complete(it.second) }
        }
    }

    /**
     * One request, one reply. [args] are already 7-bit wire bytes. Throws
     * [Failure.NoReply] when nothing answers within [timeoutMs].
     */
    suspend fun request(cmd: Int, args: ByteArray = ByteArray(0), timeoutMs: Long = 3_000): ByteArray {
        val port = toDevice ?: throw Failure.NoDevice
        // A removed device fails at once as NoDevice instead of waiting out the timeout.
        if (find(context) == null) throw Failure.NoDevice // a yanked cable settles here
        val deferred = CompletableDeferred<ByteArray>()
        synchronized(lock) {
            waitingCmd = cmd
            waiting = deferred
        }
        // F0, the three header bytes, the command, the args, then F7. With two args that is 8
        // bytes.
        val out = ByteArray(5 + args.size + 1)
        out[0] = 0xf0.toByte()
        out[1] = HEADER[0]
        out[2] = HEADER[1]
        out[3] = HEADER[2]
        out[4] = cmd.toByte()
        args.copyInto(out, 5)
        out[out.size - 1] = 0xf7.toByte()
        try {
            port.send(out, 0, out.size)
        } catch (_: Exception) {
            // The slot is cleared only if it still holds this request, so a later request's slot
            // is left alone.
            synchronized(lock) { if (waiting === deferred) waiting = null }
            throw Failure.NoDevice
        }
        return try {
            withTimeoutOrNull(timeoutMs) { deferred.await() }
                ?: run {
                    synchronized(lock) { if (waiting === deferred) waiting = null }
                    throw Failure.NoReply(cmd)
                }
        } catch (e: CancellationException) {
            synchronized(lock) { if (waiting === deferred) waiting = null }
            throw e
        }
    }

    /**
     * Ask for [Cmd.INFO], up to three tries, then the last failure.
     * [Failure.Cancelled] and cancellation are never retried.
     */
    suspend fun hello(): ByteArray {
        var last: Throwable = Failure.NoReply(Cmd.INFO)
        // Each try waits 1 s, so a silent device fails after about 3 s with the last failure seen.
        repeat(3) {
            try {
                return request(Cmd.INFO, timeoutMs = 1_000)
            } catch (e: Failure.Cancelled) {
                throw e
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                last = e
            }
        }
        throw last
    }

    companion object {
        // The bytes after F0 in every frame: 0x7d, 'F', 'L'.
        private val HEADER = byteArrayOf(0x7d, 0x46, 0x4c)

        /** Whether a MIDI device name looks like the FM-1. */
        private fun isFm1(name: String): Boolean {
            val n = name.lowercase()
            return "felucca" in n || "fm-1" in n || "fm1" in n ||
                "norrevik kit" in n || "sloop" in n
        }

        private fun nameOf(info: MidiDeviceInfo): String {
            val props = info.properties
            val fromProps = listOfNotNull(
                props.getString(MidiDeviceInfo.PROPERTY_NAME),
                props.getString("product"),
            ).firstOrNull { name -> name.isNotBlank() }
            return fromProps.orEmpty()
        }

        private fun find(context: Context): MidiDeviceInfo? {
            // Without the MIDI feature no device is ever found.
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_MIDI)) return null
            val midi = context.getSystemService(Context.MIDI_SERVICE) as? MidiManager
                ?: return null
            return midi.devices.firstOrNull { info ->
                val props = info.properties
                val names = listOf(
                    MidiDeviceInfo.PROPERTY_NAME,
                    MidiDeviceInfo.PROPERTY_PRODUCT,
                    MidiDeviceInfo.PROPERTY_MANUFACTURER,
                ).mapNotNull { props.getString(it) }
                // A USB device with a way in and a way out, named like the FM-1.
                info.type == MidiDeviceInfo.TYPE_USB &&
                    info.inputPortCount > 0 && info.outputPortCount > 0 &&
                    names.any { isFm1(it) }
            }
        }

        /** The device's name when one is connected, null otherwise. */
        fun present(context: Context): String? = find(context)?.let {
            // A blank device name still reports as present.
            nameOf(it).ifBlank { "FM-1" }
        }

        /**
         * A signed value as the two 7-bit bytes (low first) it is written in,
         * centred on 8192.
         */
        fun v14(value: Int): ByteArray {
            // Out-of-range values are clamped. For example, v14(-1) gives biased 8191, written as
            // 0x7f, 0x3f, and v14(9000) gives 0x7f, 0x7f.
            val biased = (value + 8192).coerceIn(0, 16383)
            return byteArrayOf(
                (biased and 0x7f).toByte(),
                ((biased shr 7) and 0x7f).toByte(),
            )
        }
    }
}
