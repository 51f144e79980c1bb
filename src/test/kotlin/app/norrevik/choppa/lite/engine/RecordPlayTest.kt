package app.norrevik.choppa.lite.engine

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norrevik.choppa.lite.LiteApp
import app.norrevik.choppa.lite.MainActivity
import app.norrevik.choppa.lite.Takes
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** REC / FINISH through the engine on the device stand-in's microphone, and pads heard on its speaker. */
@RunWith(AndroidJUnit4::class)
class RecordPlayTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as LiteApp
    private val e get() = app.engine
    private val hits = Takes.hits(2.2, 0.6, 0.9, 1.2, 1.5)

    @Test fun aTakeOfHitsIsChoppedAtTheHitsAndKept() {
        assertEquals("Saved on this phone · tap the chops", Takes.record(app, hits, 2_000))
        // Where the take's hits start: sound after 10 ms of quiet.
        val starts = mutableListOf<Int>()
        // loud starts a full second back, so the very first loud sample counts as a start. After
        // that, a start is a loud sample that comes more than RATE/100 frames, or 10 ms, after the
        // last loud one.
        var loud = -LiteEngine.RATE
        e.samples.forEachIndexed { i, v -> if (abs(v) > 0.01f) { if (i - loud > LiteEngine.RATE / 100) starts += i; loud = i } }
        assertEquals(4, starts.size)
        assertTrue(Native.nValid(e.edges, e.frames))
        // Each hit start must lie within RATE/200 frames, or 5 ms, of some edge.
        starts.forEach { s -> assertTrue("edge at $s", e.edges.any { abs(it - s) <= LiteEngine.RATE / 200 }) }
        assertEquals(listOf(e.takeId), TakeStore.list(app).map { it.id })
    }

    @Test fun aPadPlaysItsChopReversedPitchedOrLooping() {
        Takes.speaker.delete() // a fresh speaker file opens with the next stream
        Takes.record(app, hits, 2_000)
        // The pad whose wave peaks highest is taken, so its chop holds sound to look for on the
        // speaker.
        val pad = (0 until 16).maxBy { e.waves[it].max() }
        val chop = e.samples.copyOfRange(e.edges[pad], e.edges[pad + 1])
        val ms = chop.size * 1000L / LiteEngine.RATE
        // Hits the pad and finds the chop on the speaker, every stride-th frame at the volume of
        // 60%; gives what followed it.
        fun heard(stride: Int, want: FloatArray): List<Int> {
            // Skips the 44-byte header and rounds the rest down to whole 16-bit samples, so only
            // audio written after this hit is read. For a length of 1045 this gives 44 + 1000 =
            // 1044.
            val at = 44 + (Takes.speaker.length() - 44) / 2 * 2
            e.hit(pad)
            Takes.pass(ms + 300)
            val b = Takes.speaker.readBytes()
            // Builds little-endian 16-bit samples: the low byte is masked to unsigned, and the
            // signed high byte shifted by 8 carries the sign.
            val s = IntArray(((b.size - at) / 2).toInt()) { (b[(at + 2 * it).toInt()].toInt() and 255) or (b[(at + 2 * it + 1).toInt()].toInt() shl 8) }
            // Finds the first offset where every stride-th sample is within 1 of the chop at 60%
            // volume. first() throws if there is none, and that fails the test.
            val o = (0 until s.size - stride * want.size).first { o ->
                want.indices.all { abs(s[o + stride * it] - Math.rint((want[it] * 0.6f * 32767f).toDouble())) <= 1 }
            }
            return s.drop(o + stride * want.size + 1).take(480)
        }
        heard(2, chop)
        e.toggleReverse(pad)
        heard(2, chop.reversedArray())
        e.toggleReverse(pad)
        e.setPitch(pad, 12)
        // At +12 the chop is found at stride 1 where the unpitched one needed stride 2. All that
        // follows it is silence.
        assertTrue(heard(1, chop).all { it == 0 })
        e.setPitch(pad, 0)
        e.cycleLoop(pad)
        e.hit(pad)
        // After three chop lengths a looping pad is still active. The next hit on it stops it.
        Takes.pass(ms * 3)
        assertTrue(pad in e.active)
        e.hit(pad)
        Takes.pass(100)
        assertFalse(pad in e.active)
        e.hit(pad)
        Takes.pass(100)
        // stop() ends the voice that the last hit started.
        e.stop()
        Takes.pass(100)
        assertTrue(e.active.isEmpty())
    }

    @Test fun captureStopsAt12sAndASilentOrShortTakeKeepsTheBank() {
        // Capture is held for 13 s, but the take ends at LiteEngine.MAX frames.
        assertEquals("Saved on this phone · tap the chops", Takes.record(app, hits, 13_000))
        assertEquals(LiteEngine.MAX, e.samples.size)
        val bank = e.samples
        // A silent take and one with no capture time are both refused. The same array stays as the
        // bank, and only the first take is stored.
        assertEquals("No sound captured. Previous bank kept.", Takes.record(app, FloatArray(48_000), 600))
        assertEquals("Record at least 0.3 seconds. Bank kept.", Takes.record(app, hits, 0))
        assertSame(bank, e.samples)
        assertEquals(1, TakeStore.list(app).size)
    }
}
