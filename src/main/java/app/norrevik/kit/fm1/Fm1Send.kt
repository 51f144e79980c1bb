package app.norrevik.kit.fm1

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The send flow. A source (a single sound, or a kit of pads) is turned
 * into a slot, reduced automatically until it fits, auditioned, and
 * written over USB.
 */
class Fm1Send(
    internal val context: Context,
    private val prefs: SharedPreferences,
    /** Fired after a confirmed send. */
    internal val onSent: () -> Unit = {},
) {
    /** One note of a source to reduce and pitch-bake. */
    class PadIn(val index: Int, val mono: FloatArray, val pitch: Double = 1.0)

    /** What a screen hands in to be sent. [pads] is called while preparing. */
    class Source(val name: String, val rate: Double, val pads: () -> List<PadIn>)

    sealed class Phase {
        object Idle : Phase()
        object Empty : Phase()       // nothing to send
        object Preparing : Phase()
        object Ready : Phase()
        class Sending(val done: Int, val total: Int) : Phase()
        object Pointing : Phase()    // pointing the track at USRn, not audible yet
        class Done(val what: String) : Phase()
        class Failed(val why: String) : Phase()
        /** The source won't fit at any rate; [seconds] is its length. */
        class TooLong(val seconds: Double) : Phase()

        /**
         * Preparing isn't busy, so a new prepare() during one restarts it rather than being
         * ignored.
         */
        val busy: Boolean get() = this is Sending || this is Pointing
    }

    /** One pad as it went to the device, kept so it can be auditioned at the same quality. */
    class Pad(
        val index: Int,
        /** The unreduced audio, for anyone comparing. */
        val original: FloatArray,
        val originalRate: Double,
        /** What is about to be written, as 16-bit, for trying out. */
        val reduced: ShortArray,
        val playRate: Double,
    )

    /** The fitted slot, kept so it can be sent or auditioned without rebuilding. */
    class Prepared(
        val key: Int,
        val name: String,
        val pads: List<Pad>,
        val slot: Fm1Slot.Built,
        val fidelity: Int,
        val seconds: Double,
        val capacity: Double,
    )

    // Stored values are clamped, so an out-of-range preference can't index past RATES.
    var fidelity by mutableIntStateOf(prefs.getInt("fm1.fidelity", 2).coerceIn(0, RATES.size - 1))
        private set
    var slot by mutableIntStateOf(prefs.getInt("fm1.slot", 0).coerceIn(0, SLOTS - 1))
        private set
    var track by mutableIntStateOf(prefs.getInt("fm1.track", 0).coerceIn(0, TRACKS - 1))
        private set
    /**
     * How an audition sounds — reduced, which is what the FM-1 will keep,
     * or original.
     */
    var previewReduced by mutableStateOf(prefs.getBoolean("fm1.previewReduced", true))
        private set

    var phase: Phase by mutableStateOf<Phase>(Phase.Idle)
        internal set
    var prepared: Prepared? by mutableStateOf<Prepared?>(null)
        internal set
    var deviceName by mutableStateOf<String?>(null)
        internal set
    /** The pad currently auditioning, to toggle. */
    var auditioning by mutableIntStateOf(-1)
        private set

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    internal var generation = 0
    internal var link: Fm1Link? = null

    val usedFidelity: Int get() = prepared?.fidelity ?: fidelity
    // A larger index means a lower rate, so true means the build had to step down.
    val steppedDown: Boolean get() = (prepared?.fidelity ?: fidelity) > fidelity

    fun pickFidelity(i: Int) { fidelity = i.coerceIn(0, RATES.size - 1); prefs.edit().putInt("fm1.fidelity", fidelity).apply() }
    fun pickSlot(i: Int) { slot = i.coerceIn(0, SLOTS - 1); prefs.edit().putInt("fm1.slot", slot).apply() }
    fun pickTrack(i: Int) { track = i.coerceIn(0, TRACKS - 1); prefs.edit().putInt("fm1.track", track).apply() }
    fun pickPreview(reduced: Boolean) { previewReduced = reduced; prefs.edit().putBoolean("fm1.previewReduced", reduced).apply() }

    fun refreshDevice() { if (!phase.busy) deviceName = Fm1Link.present(context) }

    /**
     * Fit a source into the slot, reducing it until it fits. [key] identifies
     * the source, so re-tapping can reuse the work done for it. [source] is
     * recomputed inside, so a kit edited mid-preparation isn't sent stale.
     */
    fun prepare(key: Int, source: Source?, then: (() -> Unit)? = null) {
        if (phase.busy) return
        // What is audible is about to change under whatever is playing.
        stopAudition()
        if (prepared?.key != key) prepared = null
        // Bumping the generation makes any unfinished preparation drop its result and stops
        // pending end-of-audition timers from firing.
        val gen = ++generation
        if (source == null) { prepared = null; phase = Phase.Empty; return }
        val wanted = fidelity
        phase = Phase.Preparing
        scope.launch {
            val result = withContext(Dispatchers.Default) {
                runCatching { build(source.pads(), source.rate, key, source.name, wanted) }
            }
            // A newer prepare() ran meanwhile; this result is stale and must not overwrite its
            // state.
            if (gen != generation) return@launch
            result.onSuccess {
                if (it is Prepared) {
                    prepared = it
                    phase = Phase.Ready
                    then?.invoke()
                } else {
                    prepared = null
                    phase = Phase.TooLong(it as Double)
                }
            }.onFailure {
                prepared = null
                phase = Phase.Failed("Couldn't prepare the sample: ${it.message}")
            }
        }
    }

    /**
     * The whole reduce-and-fit step. Done once per source, not per send.
     * Returns the [Prepared] slot, or the source's length in seconds when
     * it fits at no rate.
     */
    internal fun build(input: List<PadIn>, inRate: Double, key: Int, name: String, wanted: Int): Any {
        // Judged on the unreduced length.
        val totalFrames = input.sumOf { it.mono.size }
        val totalSeconds = totalFrames / inRate

        // Every rate from the asked-for quality down.
        var f = wanted.coerceAtLeast(0)
        while (f < RATES.size) {
            val shared = RATES[f]
            // Up to ten percent over the slot's capacity is still tried;
            // Fm1Slot.build decides whether it really fits.
            if (!(totalSeconds * shared > Fm1Slot.CAPACITY * 1.1)) {
                val pads = ArrayList<Pad>()
                val zones = ArrayList<Fm1Slot.Zone>()
                input.forEachIndexed { i, p ->
                    val native = minOf(Fm1Slot.MAX_RATE.toDouble(), shared * p.pitch)
                    val rate = Fm1Slot.playableRate(native)
                    val mono = Fm1Slot.resample(p.mono, inRate, rate / p.pitch)
                    val pcm = Fm1Slot.toInt16(mono)
                    if (pcm.isNotEmpty()) {
                        // Notes follow the position in [input], not PadIn.index. A pad that comes
                        // out empty still uses up its note.
                        zones.add(Fm1Slot.Zone(pcm, rate, FIRST_NOTE + i))
                        // Round-tripping through encode and decode makes an audition carry the
                        // same loss the device will keep. originalRate includes the pitch, so the
                        // original plays at the same pitch.
                        pads.add(Pad(p.index, p.mono, inRate * p.pitch,
                            Fm1Slot.decode(Fm1Slot.encode(pcm), pcm.size), rate))
                    }
                }
                val built = Fm1Slot.build(name, zones)
                if (built != null) {
                    // f may sit below the asked-for rate; steppedDown reports that.
                    return Prepared(key, name, pads, built, f, totalSeconds, capacitySeconds(f))
                }
            }
            f++
        }
        // Could not fit even at the lowest rate: hand back the length instead.
        return totalSeconds
    }

    /** Play a pad out the phone, reduced or original as [previewReduced] says. */
    fun audition(pad: Int) {
        val p = prepared ?: return
        val entry = p.pads.find { it.index == pad } ?: return
        // Toggle: tapping the playing pad stops it, rather than cutting and
        // restarting the sound you asked to hear.
        if (auditioning == pad) { stopAudition(); return }
        // Replacing rather than layering, so a run of taps across the grid
        // doesn't pile up.
        stopAudition()
        val pcm = if (previewReduced) entry.reduced else Fm1Slot.toInt16(entry.original)
        val rate = if (previewReduced) entry.playRate else entry.originalRate
        // The clamp keeps the builder from being handed an out-of-range sample rate.
        val rateInt = rate.toInt().coerceIn(4_000, 192_000)
        if (pcm.isEmpty()) return
        val t = runCatching {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rateInt)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.size * 2).build()
        }.getOrNull() ?: return
        t.write(pcm, 0, pcm.size)
        t.play()
        player = t
        auditioning = pad
        // Clear the marker when the sound actually ends, so the button
        // stops looking active once it has finished playing.
        val myGen = generation
        scope.launch {
            // A one-second tail for a little over one second, e.g. 22,050 samples at 22,050 Hz
            // gives 1,060 ms. The Long keeps long samples from overflowing.
            val ms = 1000L * pcm.size / rateInt + 60
            delay(ms)
            // Only stop the sound this timer started. A later tap or a new preparation leaves it
            // alone.
            if (generation == myGen && player === t) stopAudition()
        }
    }

    internal var player: AudioTrack? = null

    fun stopAudition() {
        // runCatching, because stopping or releasing a track that never started may throw.
        player?.let { runCatching { it.stop(); it.release() } }
        player = null
        auditioning = -1
    }

    fun send() {
        val p = prepared ?: return
        // A send needs a finished preparation; none may start while one is running.
        if (phase.busy || phase is Phase.Preparing) return
        // The sample is about to be written; what it would have been worth
        // hearing no longer is.
        stopAudition()
        // Taken now so changing the pickers mid-send doesn't change where this send writes.
        val chosenSlot = slot
        val chosenTrack = track
        val total = p.slot.data.size
        phase = Phase.Sending(0, total)
        val conn = Fm1Link(context)
        link = conn
        sendJob = scope.launch {
            try {
                conn.open()
                transfer(p.slot, chosenSlot, chosenTrack, conn,
                    progress = { off -> phase = Phase.Sending(off, total) },
                    pointing = { phase = Phase.Pointing })
                phase = Phase.Done("USR${chosenSlot + 1} \u2192 TRACK ${chosenTrack + 1}")
                onSent()
            } catch (e: Throwable) {
                phase = Phase.Failed(words(e))
            } finally {
                // The link is closed on success, failure and cancellation alike.
                runCatching { conn.close() }
            }
        }
    }

    internal var sendJob: Job? = null

    /** Stop a transfer in flight. Leaves the slot empty — which is what it said. */
    fun cancel() {
        if (phase !is Phase.Sending) return
        sendJob?.cancel()
        // Both the job and the link are stopped; words() gives either failure the same message.
        link?.fail(Fm1Link.Failure.Cancelled)
    }

    /** Get out of a terminal state so a different source can be sent. */
    fun settle() {
        stopAudition()
        // Busy states are left alone; they end by themselves.
        if (!phase.busy) phase = if (prepared == null) Phase.Idle else Phase.Ready
    }

    /** Writes the slot, then points the track at it. */
    internal suspend fun transfer(
        built: Fm1Slot.Built,
        slot: Int,
        track: Int,
        link: Fm1Link,
        progress: suspend (Int) -> Unit,
        pointing: suspend () -> Unit,
    ) {
        val info = Fm1Link.Reader(link.hello())
        // Fields are read in order, so the skipped ones still have to be consumed to reach the
        // rest.
        info.string(); info.byte(); info.byte()
        val globals = info.byte()
        info.byte()
        val pe = info.byte()
        val usr = slot.toByte()

        // Clear the slot first. If anything fails part-way, the slot is
        // empty, not silently the old sample.
        currentCoroutineContext().ensureActive()
        val erase = link.request(Fm1Link.Cmd.SMP_BEGIN, byteArrayOf(usr))
        if (erase.lastOrNull() != 0.toByte()) {
            throw Fm1Link.Failure.Refused("the FM-1 wouldn’t clear USR${slot + 1} — stop it playing, then send again")
        }

        // Chunks, each acknowledged before the next goes.
        var off = 0
        while (off < built.data.size) {
            currentCoroutineContext().ensureActive()
            val end = minOf(off + 256, built.data.size)
            // The destination offset goes as three 7-bit groups, low first. Offset 1,280 becomes
            // 0, 10, 0, so at most 21 bits fit.
            val dst = off + Fm1Slot.HEADER_BYTES
            val payload = byteArrayOf(usr, (dst and 0x7F).toByte(),
                ((dst shr 7) and 0x7F).toByte(), ((dst shr 14) and 0x7F).toByte()) +
                Fm1Slot.pack7(built.data, off, end)
            val r = link.request(Fm1Link.Cmd.SMP_WRITE, payload)
            // Byte 4 of the reply is the status; a shorter reply counts as a refusal.
            if (r.size < 5 || r[4] != 0.toByte()) {
                throw Fm1Link.Failure.Refused("the FM-1 refused the sound part-way (${r.lastOrNull()?.toInt() ?: 0}) — USR${slot + 1} is empty now")
            }
            off = end
            progress(off)
        }

        // The finish. Up to five seconds, while it checks and writes.
        val finish = byteArrayOf(usr) + Fm1Slot.pack7(built.header)
        // Five seconds, where the other requests use the default wait.
        val f = link.request(Fm1Link.Cmd.SMP_END, finish, 5_000)
        if (f.lastOrNull() != 0.toByte()) {
            val why = mapOf(1 to "size", 2 to "header", 3 to "data check", 4 to "flash", 5 to "zones")[
                f.lastOrNull()?.toInt() ?: 0] ?: "unknown"
            throw Fm1Link.Failure.Refused("the FM-1 didn’t accept the sound ($why) — USR${slot + 1} is empty now")
        }

        // Written isn't the same as audible. Point the track at it.
        pointing()
        // The track that was selected before, to put back afterwards.
        var reselect: Byte? = null
        try {
            val before = link.request(Fm1Link.Cmd.TRACK)
            val current = before.firstOrNull()?.toInt() ?: track
            // Six bytes per track with the engine at offset 2. A short reply gives 255, which
            // forces the engine to be set.
            val trackEngine = if (before.size > track * 6 + 2) before[track * 6 + 2].toInt() else 255
            if (current != track) {
                link.request(Fm1Link.Cmd.TRACK, byteArrayOf(track.toByte()))
                reselect = current.toByte()
            }
            if (trackEngine != 4) {
                // Look up the engine named ENG and set it first.
                var engineId = -1
                // At most 64 entries are scanned, and never more than the device reported.
                for (id in 0 until minOf(globals, 64)) {
                    val r = Fm1Link.Reader(link.request(Fm1Link.Cmd.DESC, byteArrayOf(1, id.toByte())))
                    r.byte(); r.byte(); r.byte(); r.value(); r.value(); r.value()
                    if (r.string() == "ENG") { engineId = id; break }
                }
                // No parameter named ENG means the track can't be switched. The catch below turns
                // this into the "wasn't pointed" message.
                if (engineId < 0) throw Fm1Link.Failure.NoReply(Fm1Link.Cmd.DESC)
                link.request(Fm1Link.Cmd.SET, byteArrayOf(1, engineId.toByte()) + Fm1Link.v14(4))
            }
            // Which instrument, by name, falling back to its usual position.
            val r = Fm1Link.Reader(link.request(Fm1Link.Cmd.DESC, byteArrayOf(0, pe.toByte())))
            r.byte(); r.byte(); r.byte()
            val first = r.value(); val last = r.value(); r.value(); r.string(); r.string()
            // Used when no name matches: the entry just before the last, plus the slot number.
            var usrIndex = last - 1 + slot
            // At most 24 names are read; a short reply just ends the search early.
            for (i in 0..(last - first).coerceIn(0, 23)) {
                val name = runCatching { r.string() }.getOrNull() ?: break
                if (name == "USR${slot + 1}") { usrIndex = first + i; break }
            }
            link.request(Fm1Link.Cmd.TRACK_PARAM, byteArrayOf(track.toByte(), pe.toByte()) + Fm1Link.v14(usrIndex))
            // Put back what was selected.
            reselect?.let { link.request(Fm1Link.Cmd.TRACK, byteArrayOf(it)) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Best effort: a failed restore must not hide the real failure.
            reselect?.let { runCatching { link.request(Fm1Link.Cmd.TRACK, byteArrayOf(it)) } }
            throw Fm1Link.Failure.Refused("the sound is in USR${slot + 1}, but track ${track + 1} wasn’t pointed at it — send again, or pick SAMPLE and SET USR${slot + 1} on the FM-1")
        }
    }

    /** A failure in the words the user will see, not the types it threw. */
    internal fun words(e: Throwable): String = when (e) {
        is Fm1Link.Failure.NoDevice ->
            "No FM-1 found. Plug it in with a USB cable — it can’t take samples over Bluetooth."
        is Fm1Link.Failure.NoReply ->
            "The FM-1 stopped answering. Check the cable, close any other FM-1 editor, and send again."
        is Fm1Link.Failure.Refused ->
            e.why.replaceFirstChar { it.uppercase() } + "."
        is Fm1Link.Failure.Cancelled, is CancellationException ->
            "Stopped. The slot on the FM-1 is empty — send again to fill it."
        else -> "The send failed. Check the cable and try again."
    }

    companion object {
        /** Slots on the device — USR1 and USR2. */
        const val SLOTS = 2
        /** Note the first pad is mapped to. */
        const val FIRST_NOTE = 60
        /** Tracks on the FM-1 a sound can be pointed at. */
        const val TRACKS = 4

        /** The offered sample rates, best first. */
        val RATES: DoubleArray = doubleArrayOf(44100.0, 32000.0, 22050.0, 16000.0, 11025.0, 8000.0)

        /** Rate labels for the fidelity picker, top to bottom. */
        val RATE_LABELS: List<String> = listOf("44K", "32K", "22K", "16K", "11K", "8K")

        /** The longest a sample can be at each of the offered sample rates. */
        fun capacitySeconds(fidelity: Int): Double =
            Fm1Slot.CAPACITY / RATES[fidelity.coerceIn(0, RATES.size - 1)]
    }
}

/**
 * Sends one prepared load to the FM-1.
 *
 * Device-side steps run on the IO dispatcher, never the main thread.
 * A failure is reported as a [Fm1Send.Phase.Failed] phase instead of being thrown.
 */
internal suspend fun Fm1Send.performSend(slot: Int, track: Int, link: Fm1Link, prepared: Fm1Send.Prepared, total: Int) {
    val outcome = try {
        withContext(Dispatchers.IO) {
            sendOutcome(link, prepared, slot, track, total)
        }
        // Slot and track are zero-based but shown one-based: slot 0, track 2 reads "USR1 → TRACK
        // 3".
        Fm1Send.Phase.Done(
            "USR${slot + 1} \u2192 TRACK ${track + 1}",
        )
    } catch (t: Throwable) {
        // Catching Throwable also catches cancellation, which is then reported as Failed rather
        // than rethrown.
        Fm1Send.Phase.Failed(words(t))
    }
    // Always leave the port clean (even on cancellation), whatever happened.
    withContext(Dispatchers.IO + NonCancellable) { closeLink(link) }
    this.link = null
    sendJob = null
    phase = outcome
    deviceName = Fm1Link.present(context)
    if (outcome is Fm1Send.Phase.Done) onSent()
}
