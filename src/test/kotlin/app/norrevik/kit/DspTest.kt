/*
 * Checks the kit's DSP against numbers worked out by hand, using sine tones at 48 kHz. Fft
 * magnitudes must peak on the tone's bin at the Hann-scaled height. LogBars must map a tone to the
 * bar around its frequency and release slowly when the level drops. Butterworth filters must match
 * their own magnitude formula within 1 dB. Heat must map levels to colours and alpha at fixed
 * points.
 */
package app.norrevik.kit

import app.norrevik.kit.dsp.Butterworth
import app.norrevik.kit.dsp.Fft
import app.norrevik.kit.dsp.Heat
import app.norrevik.kit.dsp.LogBars
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class DspTest {
    private fun tone(hz: Double, n: Int, rate: Double = 48000.0, amp: Float = 1f) =
        FloatArray(n) { amp * sin(2 * PI * hz * it / rate).toFloat() }

    private fun FloatArray.argmax() = indices.maxBy { this[it] }

    @Test fun fftOfAPureTonePeaksAtItsBinWithHannScaledHeight() {
        val fft = Fft(1024)
        val mags = FloatArray(512)
        // 64 × 48,000 / 1024 = 3,000 Hz, which falls exactly on bin 64.
        fft.magnitudes(tone(64 * 48000.0 / 1024, 1024), mags)
        assertEquals(64, mags.argmax())
        assertEquals(0.25f, mags[64], 1e-3f) // amplitude / 2 x the Hann mean 0.5
        // A size of 1000 is not a power of two, and it is refused.
        assertTrue(runCatching { Fft(1000) }.isFailure)
    }

    @Test fun logBarsHoldTheToneHighestAndReleaseSlowly() {
        val fft = Fft(4096); val mags = FloatArray(2048); val bars = LogBars(4096); val out = FloatArray(64)
        // Bin 85 of 4096 is about 996 Hz.
        val hz = 85 * 48000.0 / 4096
        fft.magnitudes(tone(hz, 4096), mags)
        bars.compute(mags, 48000f, out)
        assertTrue(out.all { it in 0f..1f })
        val top = out.argmax()
        assertEquals(1f, out[top], 1e-6f)
        // 64 bars spaced evenly in log frequency from 20 Hz over a factor of 1000. The peak bar's
        // centre must lie within 0.16 octave of the tone.
        val centre = 20f * 1000f.pow((top + 0.5f) / 64)
        assertTrue(abs(log2(centre / hz)) < 0.16)
        assertEquals(48f, bars.ceilingDb - bars.floorDb, 1e-4f)
        // 12 dB quieter next frame: the auto-gain releases slowly, so the bar drops by about 12/48
        fft.magnitudes(tone(hz, 4096, amp = 0.25f), mags)
        bars.compute(mags, 48000f, out)
        // 0.25 amplitude is 12 dB down. With the ceiling nearly unmoved the bar falls 12/48 of the
        // 48 dB range, from 1 to 0.75.
        assertEquals(0.75f, out[top], 0.01f)
    }

    private fun gain(f: Butterworth, hz: Double): Double {
        val x = tone(hz, 19200)
        var e = 0.0
        // The first 9,600 samples let the filter settle. The RMS of the last 9,600, times √2,
        // gives the peak gain for a sine.
        for (i in x.indices) { val y = f.process(x[i]); if (i >= 9600) e += y * y }
        return sqrt(2 * e / 9600)
    }

    @Test fun butterworthPassesAndStopsAroundItsCutoffAsMagnitudeSays() {
        for (order in intArrayOf(4, 3)) for (hp in booleanArrayOf(false, true)) {
            val f = Butterworth()
            for (hz in doubleArrayOf(250.0, 500.0, 1000.0, 2000.0, 4000.0)) {
                // Each frequency reconfigures and clears the filter, so no state carries over
                // between tones.
                f.configure(hp, 1000f, order, 48000f)
                f.clear()
                val g = gain(f, hz)
                val m = Butterworth.magnitude(hz.toFloat(), 1000f, order, hp, 48000f)
                assertEquals("order $order hp $hp at $hz", 0.0, 20 * log10(g / m), 1.0)
                if (hz == 4000.0) assertTrue(if (hp) g > 0.9 else g < 0.02)
                if (hz == 250.0) assertTrue(if (hp) g < 0.02 else g > 0.99)
            }
        }
        // At the cutoff the magnitude is √0.5, or -3 dB, here checked at order 6.
        assertEquals(sqrt(0.5f), Butterworth.magnitude(1000f, 1000f, 6, false, 48000f), 1e-5f)
    }

    @Test fun heatRunsFromNearBlackToWhiteAndSideAlphaRises() {
        // Out-of-range inputs give the end colours: -1 gives the dark end, and 2 gives opaque
        // white.
        assertEquals(0xFF05070F.toInt(), Heat.argb(-1f))
        assertEquals(0xFFFFFFFF.toInt(), Heat.argb(2f))
        assertEquals(0, Heat.sideArgb(0.06f))
        assertEquals(0xFFD6A62E.toInt(), Heat.sideArgb(1f))
        // ushr 24 takes the alpha byte unsigned. At 0.38 this is half, 127, between 0 at 0.06 and
        // full at 1.
        val a = (Heat.sideArgb(0.38f) ushr 24)
        assertEquals(127, a)
    }
}
