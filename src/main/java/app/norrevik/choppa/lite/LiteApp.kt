package app.norrevik.choppa.lite

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import app.norrevik.choppa.lite.control.LiteActions
import app.norrevik.choppa.lite.engine.LiteEngine
import app.norrevik.choppa.lite.ui.Lite
import app.norrevik.kit.LZ
import app.norrevik.kit.WhatsNewStore
import app.norrevik.kit.control.ControlTarget
import app.norrevik.kit.control.OscAlias
import app.norrevik.kit.control.OscCarrier
import app.norrevik.kit.fm1.Fm1Send
import kotlin.math.pow

/** The composition root: engine + FM-1 sender + what's-new + the local OSC listener. */
class LiteApp : Application() {
    lateinit var engine: LiteEngine
        private set
    lateinit var fm1: Fm1Send
        private set
    lateinit var whatsNew: WhatsNewStore
        private set
    lateinit var actions: LiteActions
        private set
    lateinit var osc: OscCarrier
        private set

    /**
     * Held as Compose state so the screen redraws when remote control is switched.
     */
    private val remoteState = mutableStateOf(false)
    /** Remote control — driving Lite by OSC. Off: nothing answers. */
    val remote: Boolean get() = remoteState.value
    private lateinit var prefs: SharedPreferences

    /** Turn remote control on or off — it gates the carrier, OFF means nothing answers. */
    fun remoteControl(on: Boolean) {
        remoteState.value = on
        prefs.edit().putBoolean("remote", on).apply()
    }

    override fun onCreate() {
        super.onCreate()
        LZ.configure(Lite.ground, Lite.body, Lite.gold)
        prefs = getSharedPreferences("choppa-lite", MODE_PRIVATE)
        // Restored before the carrier is built, so remote control stays on across launches; it
        // starts off by default.
        remoteState.value = prefs.getBoolean("remote", false)
        engine = LiteEngine(this)
        fm1 = Fm1Send(this, prefs)
        whatsNew = WhatsNewStore(prefs, "0.2.0", LiteReleases.all)
        // A local OSC listener, behind the remote gate.
        actions = LiteActions(this)
        osc = OscCarrier(
            this, "choppa-lite", OscCarrier.PORT_CHOPPA_LITE, "0.2.0",
            { remoteState.value },
            ControlTarget { fn, args -> actions.run(fn, args, true) },
            listOf(
                OscAlias("choppa/pad/*/trigger", "pad", listOf("pad")),
                OscAlias("choppa/stop-all", "stop"),
                OscAlias("transport/record", "record", confirm = true),
                OscAlias("transport/finish", "finish"),
            ),
        ).also { it.start() }
    }

    /**
     * The live FM-1 source: the bank currently on the pads, reduced to the voice that will
     * actually play (reverse and repitch are BAKED per chop, so FM-1 gets exactly
     * what the keys here play). Null when there is nothing on the pads to send.
     */
    fun fm1Source(): Fm1Send.Source? {
        if (!engine.hasBank) return null
        val samples = engine.samples
        // Edges, pitches and reversed are copied now; the lambda below reads these copies, not the
        // engine's live arrays.
        val edges = engine.edges.copyOf()
        val pitches = engine.pitches.copyOf()
        val reversed = engine.reversed.copyOf()
        return Fm1Send.Source(
            "CHOPPA LITE",
            LiteEngine.RATE.toDouble(),
        ) {
            (0 until 16).mapNotNull { p ->
                val from = edges[p].coerceIn(0, samples.size)
                val to = edges[p + 1].coerceIn(0, samples.size)
                // Edges are clamped into the take, so a pad with an empty or inverted span is
                // dropped and the list can hold fewer than 16 pads.
                if (to <= from) null
                else {
                    // A fresh copy, so the in-place reverse never touches the engine's samples.
                    val voice = samples.copyOfRange(from, to)
                    if (reversed[p]) voice.reverse()
                    // Semitones to a playback ratio, 2^(n/12): 12 gives 2.0, -12 gives 0.5, 7
                    // gives about 1.498.
                    val ratio = 2.0.pow(pitches[p].toDouble() / 12.0)
                    Fm1Send.PadIn(p, voice, ratio)
                }
            }
        }
    }
}
