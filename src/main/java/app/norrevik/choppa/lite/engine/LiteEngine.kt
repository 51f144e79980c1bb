/*
 * Runs a 16-pad sampler: one sample buffer (the bank) is cut by 17 edges into 16 pads, each with
 * its own loop mode, reverse flag and pitch, inside a trim window. Recording from the microphone
 * or from the chosen radio stream, or importing a file, yields a buffer that is cleaned,
 * normalized and passed to install, then kept as a take through TakeStore along with editJson. A
 * main-thread coroutine calls tick about every 33 ms; while audio is running it polls the native
 * engine for progress, errors, the end of a recording, radio status and play heads. The generation
 * counter drops stale microphone requests, and suspended, set by background and cleared by
 * foreground, blocks playback, recording and reconnecting. Every array field is replaced by a new
 * copy, not changed in place, so Compose sees each edit.
 */
package app.norrevik.choppa.lite.engine

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.norrevik.kit.audio.RadioStream
import app.norrevik.kit.audio.Stations
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** CHOPPA / Lite orchestration: radio, audio engine, sampling, and local takes. */
class LiteEngine(private val context: Context) {
    /**
     * Holds the current take's id, name and created time, the chosen station's url and name, and
     * the user station list as a JSON string.
     */
    private val prefs = context.getSharedPreferences("choppa-lite", Context.MODE_PRIVATE)
    /**
     * True from a successful Native.nStart until shutdown calls nStop; hit, connect, record and
     * tick read it to decide whether output must be started first.
     */
    private var audio = false
    var recording by mutableStateOf(false); private set
    var working by mutableStateOf(false); private set
    var seconds by mutableStateOf(0.0); private set
    var meter by mutableFloatStateOf(0f); private set
    var permissionDenied by mutableStateOf(false); private set
    private var suspended = false
    /**
     * Set after a station has been sampled so foreground does not reconnect it; cleared by
     * selectStation and by a REC press that brings the station back.
     */
    private var stationPaused = false
    /**
     * Each microphone request captures the value after incrementing it, and cancelCapture
     * increments it too; begin and waitForInput give up as soon as their captured value no longer
     * matches.
     */
    private var generation = 0

    var message by mutableStateOf("Record a sound. Tap the chops.")
    /**
     * A plain field, not Compose state: it is only replaced whole, by install, its rollback and
     * empty.
     */
    var samples = FloatArray(0)
        private set
    var waves by mutableStateOf(List(16) { FloatArray(0) }); private set
    var hasBank by mutableStateOf(false); private set
    var active by mutableStateOf<Set<Int>>(emptySet()); private set
    /**
     * One value per pad from Native.nHead on each tick; tick counts a pad as playing when its
     * value is zero or more.
     */
    var heads by mutableStateOf(FloatArray(16) { -1f }); private set
    /**
     * Pad i plays frames edges[i] to edges[i + 1]; edges[0] and edges[16] equal windowLo and
     * windowHi after every successful edit here.
     */
    var edges by mutableStateOf(IntArray(17)); private set
    /**
     * Loop mode per pad, always 0, 1 or 2: cycleLoop steps through them and open clamps stored
     * values into that range.
     */
    var loops by mutableStateOf(IntArray(16)); private set
    var reversed by mutableStateOf(BooleanArray(16)); private set
    /**
     * Semitones per pad, kept within -24 to 24 by setPitch and by open.
     */
    var pitches by mutableStateOf(IntArray(16)); private set
    // The part of the bank the slices cover; re-chops stay inside it.
    var windowLo by mutableStateOf(0); private set
    /**
     * Starts at 1 to match frames, which empty also resets to 1 so no range ever spans zero
     * frames.
     */
    var windowHi by mutableStateOf(1); private set
    var overview by mutableStateOf(FloatArray(0)); private set
    /**
     * With lastProgress, a watchdog: tick records when nTicks last changed and cancels capture if
     * two seconds pass without a change.
     */
    private var lastTicks = 0L
    private var lastProgress = 0L

    var selected by mutableStateOf(0)
    /**
     * Sample count of the bank, never below 1 even with no bank, so setWindow and setEdge clamp
     * against a non-empty range.
     */
    var frames by mutableStateOf(1); private set
    // The current take and the kept takes on this phone.
    var takeId by mutableStateOf(""); private set
    var takeName by mutableStateOf(""); private set
    /**
     * Zero marks a take slot that has never been saved; keep stamps the current time on first
     * save.
     */
    private var takeCreated = 0L
    var takes by mutableStateOf(emptyList<TakeStore.Meta>()); private set

    // Loads a clean buffer as the bank and chops it; the previous bank comes back on failure.
    private fun install(clean: FloatArray): Boolean {
        // Size limits are checked before the native core sees the buffer; on rejection samples,
        // frames and the native source are left as they were.
        if (clean.size < MIN || clean.size > MAX || !Native.nSource(clean)) return false
        val previous = samples
        samples = clean
        frames = clean.size
        // If chopping fails, the old samples go back and are handed to the native core again, so
        // the engine and samples stay in step.
        if (!chop(0, clean.size)) {
            samples = previous
            frames = previous.size.coerceAtLeast(1)
            if (previous.isNotEmpty()) Native.nSource(previous)
            return false
        }
        // OVERVIEW: 240 peak columns of the whole bank, display-only.
        overview = FloatArray(240) { i ->
            val from = clean.size * i / 240
            val to = minOf(clean.size, max(from + 1, clean.size * (i + 1) / 240))
            var p = 0f
            for (k in from until to) p = max(p, abs(clean[k]))
            p
        }
        selected = 0
        hasBank = true
        return true
    }

    // Cut the pads from samples[from, to] and repaint the waves. The window is remembered
    // so later re-chops keep the trim.
    private fun chop(from: Int, to: Int): Boolean {
        // The core may return null; whatever it proposes is adopted only after nValid accepts it
        // against the sample count.
        val proposed = Native.nChop(samples, from, to) ?: return false
        if (!Native.nValid(proposed, samples.size)) return false // never trust the core
        edges = proposed
        windowLo = from
        windowHi = to
        loops = IntArray(16)
        reversed = BooleanArray(16)
        pitches = IntArray(16)
        waves = List(16) { peaks(proposed[it], proposed[it + 1], 32) }
        return true
    }

    // Silence running pads, then re-chop inside the current window.
    fun autoChop() {
        if (!hasBank || recording || working) return
        // Running pads are silenced before their edges change underneath them.
        if (active.isNotEmpty()) stop()
        if (chop(windowLo, windowHi)) {
            // Persists the new edges together with the reset pad settings.
            saveWindow()
            message = "Chopped again · tap the chops"
        }
    }

    // Peak envelope of samples[from, to] in count columns, for display.
    fun peaks(from: Int, to: Int, count: Int): FloatArray {
        // Bounds are clamped so a stale or reversed range returns an empty array instead of
        // reading outside samples.
        val lo = from.coerceIn(0, samples.size)
        val hi = to.coerceIn(lo, samples.size)
        if (hi <= lo || count <= 0) return FloatArray(0)
        return FloatArray(count) { c ->
            val a = lo + (hi - lo).toLong() * c / count
            val b = lo + (hi - lo).toLong() * (c + 1) / count
            val from = a.toInt()
            val to = min(hi, max(from + 1, b.toInt()))
            var peak = 0f
            for (i in from until to) peak = max(peak, abs(samples[i]))
            peak
        }
    }

    /**
     * A changed pitch reaches a running pad at once through nRetune; it is written to disk by the
     * next saveWindow or keep.
     */
    fun setPitch(pad: Int, semitones: Int) {
        if (!hasBank || pad !in 0 until 16) return
        val value = semitones.coerceIn(-24, 24)
        if (value == pitches[pad]) return
        pitches = pitches.copyOf().also { it[pad] = value }
        if (pad in active) Native.nRetune(pad, value)
    }

    // Move one slice edge, keeping at least MIN_CHOP frames on each side.
    fun setEdge(index: Int, frame: Int) {
        if (!hasBank || recording || working || index !in 0 until 17) return
        // Each edge stays MIN_CHOP frames from its neighbours, and the outer edges stay within 0
        // and frames. Example: with MIN_CHOP 960 and neighbours at 10000 and 20000, a drag to 5000
        // lands on 10960.
        val lo = if (index == 0) 0 else edges[index - 1] + MIN_CHOP
        val hi = if (index == 16) frames else edges[index + 1] - MIN_CHOP
        // Neighbours closer than two MIN_CHOP spans leave no room, so the edge does not move.
        if (hi < lo) return
        val value = frame.coerceIn(lo, hi)
        if (value == edges[index]) return
        val next = edges.copyOf().also { it[index] = value }
        if (!Native.nValid(next, frames)) return
        edges = next
        // Dragging edge 0 or 16 also moves the window, so later re-chops keep the new trim.
        windowLo = next[0]
        windowHi = next[16]
        val w = waves.toMutableList()
        // Only the two pads sharing this edge are repainted; edge 0 touches only pad 0 and edge 16
        // only pad 15.
        for (pad in intArrayOf(index - 1, index)) {
            if (pad in 0 until 16) {
                w[pad] = peaks(next[pad], next[pad + 1], 32)
                // Only running pads that loop are sent the new edges.
                if (pad in active && loops[pad] > 0) Native.nUpdate(pad, next, pitches, loops, reversed)
            }
        }
        waves = w
    }

    fun cycleLoop(pad: Int) {
        if (!hasBank || pad !in 0 until 16) return
        // Steps the mode 0 to 1 to 2 and back to 0.
        loops = loops.copyOf().also { it[pad] = (it[pad] + 1) % 3 }
        if (pad in active) Native.nUpdate(pad, edges, pitches, loops, reversed)
        saveWindow()
    }

    fun toggleReverse(pad: Int) {
        if (!hasBank || pad !in 0 until 16) return
        reversed = reversed.copyOf().also { it[pad] = !it[pad] }
        if (pad in active) Native.nUpdate(pad, edges, pitches, loops, reversed)
        saveWindow()
    }

    // Trim the window; the slice edges are scaled into the new range.
    fun setWindow(start: Int? = null, end: Int? = null) {
        if (!hasBank || recording || working) return
        var lo = windowLo
        var hi = windowHi
        // The window never drops below MIN_WINDOW frames: start stays MIN_WINDOW below hi and end
        // stays MIN_WINDOW above lo, capped at frames.
        if (start != null) lo = start.coerceIn(0, max(0, hi - MIN_WINDOW))
        if (end != null) hi = end.coerceIn(min(frames, lo + MIN_WINDOW), frames)
        if (lo == windowLo && hi == windowHi) return
        val from = edges[0].toDouble()
        val span = max(1.0, (edges[16] - edges[0]).toDouble())
        // Edges map linearly from the old span onto the new window. Example: old span 0 to 16000,
        // new window 8000 to 12000, edge 1000 becomes 1000 / 16000 * 4000 + 8000 = 8250.
        val scaled = IntArray(17) { ((edges[it] - from) / span * (hi - lo)).toInt() + lo }
        scaled[0] = lo
        scaled[16] = hi
        // Truncation can make neighbours equal; each edge is pushed at least one frame past the
        // one before, which can carry the last edges beyond hi.
        for (i in 1 until 17) {
            if (scaled[i] <= scaled[i - 1]) scaled[i] = scaled[i - 1] + 1
        }
        // A pushed-out end edge or any layout nValid rejects leaves the window and edges
        // unchanged.
        if (scaled[16] > frames || !Native.nValid(scaled, frames)) return
        edges = scaled
        windowLo = lo
        windowHi = hi
        waves = List(16) { peaks(scaled[it], scaled[it + 1], 32) }
        for (pad in active) {
            if (loops[pad] > 0) Native.nUpdate(pad, scaled, pitches, loops, reversed)
        }
    }

    // Save the current take together with its edits.
    fun saveWindow() {
        // Needs both a loaded bank and a take slot; otherwise nothing is written.
        if (!hasBank || takeId.isEmpty()) return
        TakeStore.saveDoc(context, takeId, takeName, takeCreated, samples, editJson())
        refreshTakes()
    }

    fun refreshTakes() {
        takes = TakeStore.list(context)
    }

    // The bank's edits, stored next to the take's samples.
    private fun editJson(): JSONObject = JSONObject()
        .put("edges", JSONArray().also { a -> edges.forEach { a.put(it) } })
        .put("loops", JSONArray().also { a -> loops.forEach { a.put(it) } })
        .put("reversed", JSONArray().also { a -> reversed.forEach { a.put(it) } })
        .put("pitches", JSONArray().also { a -> pitches.forEach { a.put(it) } })
        .put("selected", selected)

    /**
     * Makes a take current in memory and in prefs; apply writes prefs in the background.
     */
    private fun current(id: String, name: String, created: Long) {
        takeId = id; takeName = name; takeCreated = created
        prefs.edit().putString("take", id).putString("takeName", name)
            .putLong("takeCreated", created).apply()
    }

    // A completed take saves into the current take slot, creating one if there is none.
    private fun keep(clean: FloatArray): Boolean {
        // A bank with no slot gets a new id and the next free name from the kept list.
        if (takeId.isEmpty()) current(TakeStore.newId(), TakeStore.nextName(takes), System.currentTimeMillis())
        if (takeCreated == 0L) takeCreated = System.currentTimeMillis()
        val ok = TakeStore.save(context, takeId, takeName, takeCreated, clean, editJson())
        refreshTakes()
        return ok
    }

    // Open a fresh, empty take; the current one stays in the kept list.
    fun newTake() {
        if (recording || working) return
        stop()
        // Created time 0 leaves the fresh slot unsaved until a recording fills it.
        current(TakeStore.newId(), TakeStore.nextName(takes), 0L)
        empty()
        message = "$takeName · press rec"
    }

    private fun empty() {
        hasBank = false
        samples = FloatArray(0)
        frames = 1
        waves = List(16) { FloatArray(0) }
        overview = FloatArray(0)
        edges = IntArray(17)
        windowLo = 0
        windowHi = 1
        loops = IntArray(16); reversed = BooleanArray(16); pitches = IntArray(16)
        selected = 0
        // Emptying the bank also silences every pad in the native core.
        Native.nStopAll()
    }

    fun pickTake(id: String) {
        // Re-picking the take that is already loaded does nothing.
        if (recording || working || (id == takeId && hasBank)) return
        val wasAudio = audio
        // Output is stopped before the bank is swapped and restarted afterwards only if it was
        // running.
        shutdown()
        if (open(id)) message = "$takeName · tap the chops"
        else if (takes.any { it.id == id }) message = "That take couldn’t be read."
        if (wasAudio) restartPlayback()
    }

    // A take opens AS a bank: chops + that take's own trim/settings.
    private fun open(id: String): Boolean {
        val (pcm, m) = TakeStore.load(context, id) ?: return false
        var buffer = pcm
        // Takes whose peak lies above 1e-4 but below 98% of NORMAL are lifted to NORMAL. Example:
        // a peak of half NORMAL gets a gain of 2.
        val p = pcm.fold(0f) { a, v -> max(a, abs(v)) }
        if (p > 1e-4f && p < NORMAL * 0.98f) { // quiet takes are normalized on open and saved back
            val g = NORMAL / p
            buffer = FloatArray(pcm.size) { pcm[it] * g }
        }
        // On failure install restores the previous bank and the current take is unchanged.
        if (!install(buffer)) return false
        // Name defaults to TAKE; a missing created time reads as 0.
        current(id, m.optString("name", "TAKE"), m.optLong("created"))
        // Missing or malformed stored edges leave the fresh chop from install in place; stored
        // settings apply only when nValid accepts the stored edges for this bank.
        runCatching {
            val e = m.getJSONArray("edges")
            val proposed = IntArray(17) { e.getInt(it) }
            if (Native.nValid(proposed, frames)) {
                edges = proposed; windowLo = proposed[0]; windowHi = proposed[16]
                m.optJSONArray("loops")?.let { l -> loops = IntArray(16) { l.optInt(it).coerceIn(0, 2) } }
                m.optJSONArray("reversed")?.let { r -> reversed = BooleanArray(16) { r.optBoolean(it) } }
                m.optJSONArray("pitches")?.let { p -> pitches = IntArray(16) { p.optInt(it).coerceIn(-24, 24) } }
                selected = m.optInt("selected").coerceIn(0, 15)
                waves = List(16) { c -> peaks(proposed[c], proposed[c + 1], 32) }
            }
        }
        // The identity test writes back only a buffer that was normalized, so opening a take
        // already at level writes nothing.
        if (buffer !== pcm) TakeStore.save(context, id, takeName, takeCreated, buffer, editJson())
        return true
    }

    fun deleteTake(id: String) {
        if (recording || working) return
        // The list is refreshed first so the fallback below cannot pick the deleted take.
        TakeStore.delete(context, id)
        refreshTakes()
        if (id != takeId) return
        val wasAudio = audio
        shutdown()
        val next = takes.firstOrNull()
        // Deleting the current take opens the first remaining one, or leaves an empty, unsaved
        // slot.
        if (next != null && open(next.id)) message = "$takeName · tap the chops"
        else {
            current(TakeStore.newId(), TakeStore.nextName(takes), 0L)
            empty()
            message = "Record a sound. Tap the chops."
        }
        if (wasAudio) restartPlayback()
    }

    fun importFile(uri: Uri) {
        if (recording || working) return
        // working stays true through the decode, blocking record, pick, delete and pad hits until
        // it ends.
        working = true
        message = "IMPORTING…"
        scope.launch {
            // Decoding runs on the IO dispatcher and receives RATE and MAX from the engine.
            val decoded = withContext(Dispatchers.IO) { RadioStream.decodeFile(context, uri, RATE, MAX) }
            val level = decoded?.fold(0f) { a, v -> max(a, abs(v)) } ?: 0f
            // Checks run in order (unreadable, shorter than MIN, silent), and each leaves the bank
            // untouched.
            if (decoded == null || decoded.size < MIN || level <= 1e-4f) {
                working = false
                message = when {
                    decoded == null -> "That file couldn’t be read. Bank kept."
                    decoded.size < MIN -> "That file is under 0.3 seconds. Bank kept."
                    else -> "That file is silent. Bank kept."
                }
                return@launch
            }
            // Unlike open, import always scales the peak to NORMAL and then clamps. Example: a
            // peak of 0.2 gets a gain of NORMAL / 0.2.
            val g = NORMAL / level
            val clean = FloatArray(decoded.size) { (decoded[it] * g).coerceIn(-1f, 1f) }
            val wasAudio = audio
            // Kept so the previous take can be made current again if the import cannot be chopped.
            val wasTake = Triple(takeId, takeName, takeCreated)
            shutdown()
            // A new slot is made before install so keep saves the import under it and not over the
            // previous take.
            current(TakeStore.newId(), TakeStore.nextName(takes), System.currentTimeMillis())
            val installed = install(clean)
            val ok = installed && keep(clean)
            // When the chop fails the previous take's id, name and created time are written back to
            // prefs too; a bank installed but not saved keeps its new id, so no save lands on the old take.
            if (!installed) current(wasTake.first, wasTake.second, wasTake.third)
            message = if (ok) "$takeName imported · tap the chops"
                else if (installed) "Ready to play. Couldn’t save it." else "That file couldn’t be chopped. Bank kept."
            working = false
            // A suspended engine skips the restart inside restartPlayback either way.
            if (wasAudio || !suspended) restartPlayback()
        }
    }

    var station by mutableStateOf(prefs.getString("station", "").orEmpty()); private set
    var stationName by mutableStateOf(prefs.getString("stationName", "").orEmpty()); private set
    var stationStatus by mutableStateOf("OFF"); private set
    var nowPlaying by mutableStateOf(""); private set
    /**
     * Name and url pairs, read in init and written back to prefs by saveStations.
     */
    val userStations = mutableStateListOf<Pair<String, String>>()
    var stationOn by mutableStateOf(false); private set
    private var radio: RadioStream? = null
    private var metaAt = 0L
    /**
     * Set by the UI; it receives a callback to call with the permission result, and with no hook
     * set a missing permission counts as denied.
     */
    var askMic: (((Boolean) -> Unit) -> Unit)? = null
    /**
     * The SupervisorJob keeps one failing child, such as a metadata fetch, from cancelling the
     * tick loop.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    init {
        // A malformed list is dropped at the first bad entry; entries read before it stay.
        runCatching {
            val array = JSONArray(prefs.getString("stations", "[]") ?: "[]")
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                userStations.add(item.getString("name") to item.getString("url"))
            }
        }
        // The saved take is reopened before the tick loop starts.
        restore()
        scope.launch {
            while (isActive) {
                tick()
                delay(33)
            }
        }
    }

    fun foreground() {
        suspended = false
        permissionDenied = !hasPermission()
        // Reconnects only a chosen, disconnected station that was not paused by sampling.
        if (station.isNotEmpty() && radio == null && !stationPaused) connect()
    }

    fun background() {
        suspended = true
        radio?.stop()
        radio = null
        stationOn = false
        stationStatus = "OFF"
        nowPlaying = ""
        // Every backgrounded capture is cancelled; the bank stays as it was.
        cancelCapture(if (recording || working) "Recording interrupted. Bank kept." else null)
    }

    private fun hasPermission() =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * The native stream is stopped only if one is running, but active is cleared either way.
     */
    private fun shutdown() {
        if (audio) {
            Native.nStop()
            audio = false
        }
        active = emptySet()
    }

    private fun start(input: Boolean): Boolean {
        shutdown()
        // The radio mix is on only for output with a live stream object; microphone capture turns
        // it off.
        Native.nRadio(radio != null && !input)
        if (!Native.nStart(input)) return false
        audio = true
        // Resets the watchdog so a fresh stream gets the full two seconds before it counts as
        // stalled.
        lastTicks = 0L
        lastProgress = SystemClock.elapsedRealtime()
        Native.nVolume(60)
        return true
    }

    private fun restartPlayback() {
        if (suspended) return
        if (!start(false)) message = "Audio could not start. Tap a pad to retry."
    }

    // Playback is gated on a loaded bank, and not while recording or backgrounded.
    fun hit(pad: Int) {
        if (!hasBank || recording || working || suspended) return
        // Output is started on the first tap instead of when the bank loads.
        if (!audio && !start(false)) {
            message = "Audio could not start. Tap a pad to retry."
            return
        }
        selected = pad
        // selected has already moved to the tapped pad even when the core refuses the hit.
        if (!Native.nHit(pad, edges, pitches, loops, reversed)) message = "Audio is busy. Tap again."
    }

    // Silence every running pad at once.
    fun stop() {
        if (audio) Native.nStopAll()
    }

    fun record() {
        // While recording, REC asks the core to stop; the take arrives later, when tick sees
        // nRecording return 2 and calls finish.
        if (recording) {
            if (Native.nRecord(false)) {
                working = true
                message = "Chopping…"
            }
            return
        }
        if (working || suspended) return
        // Station capture takes three REC presses in the worst case: connect, wait for the stream
        // to go live, then record.
        if (station.isNotEmpty()) {
            if (radio == null) { // bring the station up first; the next REC samples it
                stationPaused = false
                connect()
                message = "$stationName is coming on · REC again to sample it"
                return
            }
            if (radio?.live != true) {
                message = "$stationName isn’t playing yet — $stationStatus"
                return
            }
            if (!audio && !start(false)) {
                message = "Audio could not start. Tap REC to retry."
                return
            }
            if (!Native.nRecord(true)) {
                message = "Audio is busy. Try recording again."
                return
            }
            recording = true
            seconds = 0.0
            message = "Recording $stationName · up to 12 seconds"
            return
        }
        working = true
        message = "Opening microphone…"
        // This request's number; any cancel or newer request makes it stale.
        val request = ++generation
        fun begin(granted: Boolean) {
            // begin may run much later through askMic, so a stale or backgrounded request is
            // ignored.
            if (request != generation || suspended) return
            permissionDenied = !granted
            if (!granted) {
                working = false
                message = "Allow microphone access in Settings to record."
                return
            }
            if (!start(true)) {
                working = false
                message = "Microphone could not start. Tap REC to retry."
                return
            }
            scope.launch { waitForInput(request) }
        }
        if (hasPermission()) begin(true)
        else askMic?.invoke(::begin) ?: begin(false)
    }

    // Arm only after the microphone has delivered input on its current stream.
    private suspend fun waitForInput(generation: Int) {
        // Polls up to 50 times, 100 ms apart, giving the microphone about five seconds.
        repeat(50) {
            if (generation != this.generation || suspended || !audio) return
            // Recording is armed only once the stream has ticked and reports no input error.
            if (Native.nTicks() > 0L && Native.nInputError() == 0) {
                if (!Native.nRecord(true)) {
                    working = false
                    message = "Audio is busy. Try recording again."
                } else {
                    working = false
                    recording = true
                    seconds = 0.0
                    message = "Recording · up to 12 seconds"
                }
                return
            }
            delay(100)
        }
        cancelCapture("Microphone did not start. Tap REC to retry.")
        restartPlayback()
    }

    private fun cancelCapture(reason: String?) {
        // Invalidates any pending begin or waitForInput before the engine is torn down.
        generation++
        shutdown()
        // With a bank the native source is set back to the bank's samples; without one the core is
        // cancelled and drained.
        if (hasBank) Native.nSource(samples)
        else {
            Native.nCancel()
            Native.nDrain()
        }
        Native.nTakeClear()
        recording = false
        working = false
        meter = 0f
        if (reason != null) message = reason
    }

    private fun tick() {
        if (!audio) return
        val ticks = Native.nTicks()
        val now = SystemClock.elapsedRealtime()
        // Any change in the tick count counts as progress for the watchdog.
        if (ticks != lastTicks) {
            lastTicks = ticks
            lastProgress = now
        }
        if (Native.nOutputError() != 0) {
            cancelCapture("Audio connection changed. Bank kept.")
            restartPlayback()
            return
        }
        if (now - lastProgress > 2_000) {
            cancelCapture("Audio stopped responding. Bank kept.")
            restartPlayback()
            return
        }
        if (recording) {
            // Example: 96000 recorded frames at a RATE of 48000 show as 2.0 seconds.
            seconds = Native.nRecorded().toDouble() / RATE
            meter = Native.nInputPeak()
            // Input errors are checked only for microphone capture; station capture has no station
            // set as empty.
            if (station.isEmpty() && Native.nInputError() != 0) {
                cancelCapture("Microphone disconnected. Bank kept.")
                restartPlayback()
                return
            }
            if (Native.nRecording() == 2) finish()
        }
        radio?.let { streamer ->
            if (streamer.status != stationStatus) stationStatus = streamer.status
            // Anything but LIVE or CONNECTING… means the stream ended: un-toggle it.
            if (streamer.status != "LIVE" && streamer.status != "CONNECTING…") {
                radio = null
                stationOn = false
                Native.nRadio(false)
            }
            // Track metadata is fetched at most once every four seconds on the IO dispatcher and
            // applied on the main thread only if the same station is still selected.
            if (streamer.live && now - metaAt > 4_000) {
                metaAt = now
                val url = station
                scope.launch(Dispatchers.IO) {
                    val line = Stations.nowPlaying(url)
                    launch(Dispatchers.Main) {
                        if (station == url && line != nowPlaying) nowPlaying = line
                    }
                }
            }
        }
        val next = FloatArray(16) { Native.nHead(it) }
        val playing = (0 until 16).filter { next[it] >= 0f }.toSet()
        // State is reassigned only on change, so an idle tick does not trigger recomposition.
        if (playing != active) active = playing
        if (!next.contentEquals(heads)) heads = next
    }

    private fun finish() {
        // A sampled station is stopped; PLAY RADIO brings it back.
        if (station.isNotEmpty()) {
            radio?.stop()
            radio = null
            stationOn = false
            stationPaused = true
            stationStatus = "STOPPED — PLAY RADIO BRINGS IT BACK"
            nowPlaying = ""
        }
        shutdown()
        recording = false
        working = true
        meter = 0f
        // A null take becomes an empty array, which the length check below rejects.
        val raw = Native.nTake() ?: FloatArray(0)
        // Non-finite samples become silence; everything is clamped to [-1, 1].
        val cleaned = FloatArray(raw.size) { i ->
            if (raw[i].isFinite()) raw[i].coerceIn(-1f, 1f) else 0f
        }
        val level = cleaned.fold(0f) { a, v -> max(a, abs(v)) }
        // Lift the peak to NORMAL (-0.5 dB).
        val gain = if (level > 1e-4f) NORMAL / level else 1f
        val clean = cleaned.let { if (gain != 1f) FloatArray(it.size) { i -> it[i] * gain } else it }
        // Conditions are tested in order: too short, silent, then install and keep; install
        // failing falls to the last line.
        message = when {
            clean.size < MIN -> "Record at least 0.3 seconds. Bank kept."
            level <= 1e-4f -> "No sound captured. Previous bank kept."
            install(clean) -> if (keep(clean)) "Saved on this phone · tap the chops"
                else "Ready to play. Couldn’t save it."
            else -> "No sound captured. Previous bank kept."
        }
        // The native take buffer is cleared once the samples have been copied out or rejected.
        Native.nTakeClear()
        working = false
        restartPlayback()
    }

    private fun restore() {
        refreshTakes()
        // Order: reopen the saved current take, else keep an unsaved named slot, else open the
        // first kept take.
        val id = prefs.getString("take", "").orEmpty()
        // Reopen the current take.
        if (id.isNotEmpty() && open(id)) {
            message = "Your bank is ready · tap the chops"
            return
        }
        // The current take was never saved: keep its id and name so the next recording fills it.
        if (id.isNotEmpty() && takes.none { it.id == id } && prefs.getString("takeName", "").orEmpty().isNotEmpty()) {
            takeId = id
            takeName = prefs.getString("takeName", "").orEmpty()
            takeCreated = 0L
            message = "$takeName · press rec"
            return
        }
        takes.firstOrNull()?.let { saved ->
            message = if (open(saved.id)) "Your bank is ready · tap the chops"
                else "Couldn’t restore your bank. Record a new sound."
        }
    }

    /**
     * The old stream stops and the choice is stored in prefs; an empty url turns the radio mix off
     * instead of connecting.
     */
    fun selectStation(url: String, name: String) {
        if (recording || working) return
        radio?.stop()
        radio = null
        station = url
        stationName = name
        nowPlaying = ""
        stationStatus = "OFF"
        stationOn = false
        stationPaused = false
        prefs.edit().putString("station", url).putString("stationName", name).apply()
        if (url.isEmpty()) {
            Native.nRadio(false)
            return
        }
        connect()
    }

    private fun connect() {
        // Output must be running before the stream starts, since decoded audio is fed into the
        // native core.
        if (suspended || station.isEmpty()) return
        if (!audio && !start(false)) {
            message = "Audio could not start. Tap a pad to retry."
            return
        }
        Native.nRadio(true)
        stationStatus = "CONNECTING…"
        metaAt = 0L
        // The stream decodes at the core's output rate and pushes mono frames straight into nFeed.
        val stream = RadioStream(context, Native.nRate()) { mono, n -> Native.nFeed(mono, n) }
        stream.start(station)
        radio = stream
        stationOn = true
    }

    fun addStation(url: String, name: String = "") {
        // Invalid urls and urls already in the built-in or user lists are ignored.
        if (!Stations.valid(url)) return
        if (Stations.BUILT_INS.any { it.url == url }) return
        if (userStations.any { it.second == url }) return
        // The label is the trimmed name or one derived from the url, upper-cased with Locale.ROOT
        // and cut to 24 characters.
        val label = name.trim().ifEmpty { Stations.nameFor(url) }.uppercase(Locale.ROOT).take(24)
        userStations.add(label to url)
        saveStations()
        selectStation(url, label)
    }

    fun removeStation(url: String) {
        userStations.removeAll { it.second == url }
        saveStations()
        // Removing the station that is playing also clears the selection and disables the radio
        // mix.
        if (station == url) selectStation("", "")
    }

    private fun saveStations() {
        val array = JSONArray().also { a ->
            userStations.forEach { (name, url) -> a.put(JSONObject().put("name", name).put("url", url)) }
        }
        prefs.edit().putString("stations", array.toString()).apply()
    }

    companion object {
        /**
         * Read from the native core when the class first loads; all frame counts in this class use
         * this rate.
         */
        val RATE = Native.nCoreRate()
        val MIN = Native.nMinFrames()
        val MAX = Native.nMaxFrames()
        /**
         * MIN_CHOP is 20 ms and MIN_WINDOW 100 ms of frames at RATE.
         */
        val MIN_CHOP = RATE / 50
        val MIN_WINDOW = RATE / 10
        val NORMAL = 10.0.pow(-0.05).toFloat()
    }
}
