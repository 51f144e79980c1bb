/*
 * Calls the Native core directly with the arguments LiteEngine passes, and checks its rules. Edge
 * arrays are 17 strictly rising frame positions from zero up to the bank length. nChop cuts at
 * onsets, splits evenly in silence and gives null for bad spans. A ninth voice takes the place of
 * the oldest, and nStopAll ends them all.
 */
package app.norrevik.choppa.lite.engine

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Rules the native core enforces, called as LiteEngine calls them. */
@RunWith(AndroidJUnit4::class)
class CoreTest {
    @Test fun edgesAreValidOnlyRisingStrictlyInsideTheBank() {
        // Edges 0, 100, …, 1600: the last edge may equal the bank length but must not pass it, so
        // 1599 fails.
        val ok = IntArray(17) { it * 100 }
        assertTrue(Native.nValid(ok, 1600))
        assertFalse(Native.nValid(ok, 1599))
        // The following checks fail in turn on a negative first edge, two equal neighbours and
        // only 16 edges.
        assertFalse(Native.nValid(ok.copyOf().also { it[0] = -1 }, 1600))
        assertFalse(Native.nValid(ok.copyOf().also { it[5] = it[4] }, 1600))
        assertFalse(Native.nValid(ok.copyOf(16), 1600))
    }

    @Test fun chopCutsAtOnsetsSplitsEvenlyWithoutAndRefusesTooLittle() {
        val quiet = FloatArray(20_000)
        // Silence between 1000 and 17,000 gives 16,000 frames, split into 16 chops of 1000: edges
        // 1000, 2000, …, 17,000.
        assertArrayEquals(IntArray(17) { 1000 + it * 1000 }, Native.nChop(quiet, 1000, 17_000))
        // One onset: a burst from frame 5000 on.
        val hit = quiet.copyOf().also { for (i in 5000 until 7400) it[i] = if (i % 2 == 0) 0.5f else -0.5f }
        val edges = Native.nChop(hit, 0, 16_000)!!
        assertTrue(5000 in edges && edges[0] == 0 && edges[16] == 16_000 && Native.nValid(edges, 16_000))
        // Spans shorter than 16 onset gaps: a shortest take (7,200) with its hit, a 0.1 s window.
        val short = Native.nChop(hit, 0, 7200)!!
        assertTrue(5000 in short && short[16] == 7200 && Native.nValid(short, 7200))
        val window = Native.nChop(hit, 4000, 6400)!!
        assertTrue(5000 in window && window[0] == 4000 && window[16] == 6400 && Native.nValid(window, 6400))
        // nChop gives null for a 15-frame span, for an end past the 20,000 frames and for a
        // negative start.
        assertNull(Native.nChop(quiet, 0, 15))
        assertNull(Native.nChop(quiet, 0, 20_001))
        assertNull(Native.nChop(quiet, -1, 16_000))
    }

    @Test fun aNinthVoiceTakesTheOldestAndStopAllSilencesThem() {
        Native.nStop()
        assertTrue(Native.nSource(FloatArray(16_000) { 0.1f }))
        val edges = IntArray(17) { it * 1000 }
        // Nine hits on pads 0–8 over edges 0…16,000, each of which must be accepted.
        for (pad in 0 until 9) assertTrue(Native.nHit(pad, edges, IntArray(16), IntArray(16) { 1 }, BooleanArray(16)))
        // Pad 0, hit first, has lost its voice to the ninth hit (head -1), while pads 1–8 still
        // play.
        assertEquals(-1f, Native.nHead(0))
        assertTrue((1 until 9).all { Native.nHead(it) >= 0f })
        Native.nStopAll()
        assertTrue((0 until 16).all { Native.nHead(it) == -1f })
    }
}
