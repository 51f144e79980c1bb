package app.norrevik.kit.fm1

import android.Manifest
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norrevik.choppa.lite.LiteApp
import app.norrevik.choppa.lite.MainActivity
import app.norrevik.kit.audio.Wav
import app.norrevik.kit.fm1.Fm1Send.Phase
import app.norrevik.stubs.fm1.Fm1Device
import java.io.File
import java.time.Duration
import kotlin.math.exp
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class Fm1SendTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as LiteApp
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val yes = JSONObject().put("confirm", true)

    @After fun unplug() = Fm1Device.unplug()

    // The app runs in real time (the audio device stand-in has its own clock) until done() or ms.
    private fun runUntil(ms: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(5); looper.idleFor(Duration.ofMillis(5)) }
    }

    @Test fun sendsARecordedBankSteppedDownToFitAndHearsItsPads() {
        // 4.5 s of hits, each its own pitch: about 4.2 s recorded is over 44K's 3.5 s and under 32K's 4.8 s.
        val stereo = FloatArray(108_000 * 2) { i -> val k = i / 2; (sin(k * (0.03 + k / 6750 * 0.01)) * exp(-(k % 6750) / 900.0)).toFloat() }
        File(System.getenv("CHOPPA_MIC")).writeBytes(Wav.header(24_000, 16, 2, stereo.size * 2L) +
            ByteArray(stereo.size * 2).also { Wav.encode(stereo, 0, stereo.size / 2, 16, it) })
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.actions.run("record", yes, true)
        runUntil { app.engine.recording }
        runUntil(4_200) { false }
        app.actions.run("finish", yes, true)
        runUntil { !app.engine.working }
        Fm1Device.plug(app)
        app.actions.run("fm1.set", JSONObject("""{"fidelity":0,"slot":1,"track":2}"""), true)
        app.actions.run("fm1.send", yes, true)
        runUntil { app.fm1.phase is Phase.Done || app.fm1.phase is Phase.Failed }

        val status = app.actions.run("fm1.status", JSONObject(), true).getJSONObject("result")
        assertEquals("FM-1 done 0 1", listOf("device", "phase", "fidelity", "used_fidelity").joinToString(" ") { status.getString(it) })
        val p = app.fm1.prepared!!
        val d = Fm1Device.describe()
        assertTrue(d, d.contains("USR2: \"CHOPPA LITE\", 16 zones, ${p.slot.data.size} bytes, notes ${(60..75).joinToString(" ")}, " +
            "rates ${p.pads.joinToString(" ") { "${it.playRate.toInt()}" }}, data check passed\n"))
        assertTrue(d, p.pads.all { it.playRate == 32_000.0 })
        assertTrue(d, d.contains("TRACK 1 (selected): engine 0") && d.contains("TRACK 3: engine 4, sound USR2"))

        // HEAR A PAD: as it is, then on the FM-1.
        for (pad in 0..1) {
            app.fm1.pickPreview(pad == 1)
            app.fm1.audition(pad)
            assertEquals(pad, app.fm1.auditioning)
        }
    }

    @Test fun tooLongUnpluggedStoppedAndRefused() {
        val m = app.fm1
        fun prepare(seconds: Double) {
            m.prepare(seconds.toInt(), Fm1Send.Source("T", 24_000.0) {
                List(16) { p -> Fm1Send.PadIn(p, FloatArray((seconds * 1500).toInt()) { sin(it * 0.01f * (p + 1)) }) }
            })
            runUntil { m.phase !is Phase.Preparing }
        }
        fun send(): String { m.send(); runUntil { !m.phase.busy }; return (m.phase as Phase.Failed).why }
        prepare(20.0)
        assertEquals(20.0, (m.phase as Phase.TooLong).seconds, 1e-9)
        prepare(2.0)
        assertTrue(send().startsWith("No FM-1 found."))

        // STOP the moment the first chunk is in: the write that shows it stops the send, since
        // replies that come in fast can carry the send to its end within one look at the queue.
        Fm1Device.plug(app)
        val stop = Snapshot.registerGlobalWriteObserver { if (((m.phase as? Phase.Sending)?.done ?: 0) > 0) m.cancel() }
        m.send()
        runUntil { !m.phase.busy }
        stop.dispose()
        assertTrue((m.phase as Phase.Failed).why.startsWith("Stopped."))
        assertTrue(Fm1Device.describe().contains("USR1: empty\n"))

        // A byte changed on the way: the FM-1 checks the data and refuses it.
        val p = m.prepared!!
        m.prepared = Fm1Send.Prepared(p.key, p.name, p.pads,
            Fm1Slot.Built(p.slot.header, p.slot.data.copyOf().also { it[100]++ }), p.fidelity, p.seconds, p.capacity)
        assertEquals("The FM-1 didn’t accept the sound (data check) — USR1 is empty now.", send())
        assertTrue(Fm1Device.describe().contains("USR1: empty, refused (data check)\n"))
    }
}
