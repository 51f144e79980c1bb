package app.norrevik.kit.dsp

import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.pow

/**
 * Turns an FFT magnitude array into log-frequency display bars.
 *
 *  - the x-axis is a LOG-FREQUENCY resampling from [F_MIN] to min([F_MAX], nyquist):
 *    every octave is the same on-screen width; each bar takes the largest
 *    magnitude among its bins;
 *  - a display tilt of [TILT_DB_PER_OCT] about [TILT_PIVOT_HZ] is applied, and a
 *    slow-release auto-gain peak normalises the bars over [DYN_RANGE_DB];
 *  - floor/ceiling are filled for labelling from the raw (untilted) peak.
 */
class LogBars(private val fftSize: Int) {

    var floorDb = -DYN_RANGE_DB
        private set
    var ceilingDb = 0f
        private set

    private var agcPeak = 0.01f      // slow-release auto-gain peak (tilted linear mag)
    private var rawPeak = 0.01f      // slow-release peak of the RAW (untilted) band mags
    private var tilted = FloatArray(0)

    fun reset() {
        agcPeak = 0.01f
        rawPeak = 0.01f
    }

    /**
     * Fills [out] with heights 0..1, ascending in frequency. [mags] indexed over
     * [fftSize]/2 bins live at [sampleRate]. Updates [floorDb]/[ceilingDb].
     */
    fun compute(mags: FloatArray, sampleRate: Float, out: FloatArray) {
        val numBars = out.size
        // Reallocates only when the bar count changes.
        if (tilted.size != numBars) tilted = FloatArray(numBars)
        // At 48 kHz this is 20000/20 = 1000, about 10 octaves; at 32 kHz Nyquist caps it at
        // 16000/20 = 800.
        val ratio = minOf(F_MAX, sampleRate / 2f) / F_MIN
        val n = mags.size
        var frameMax = 0f
        var rawFrameMax = 0f
        for (i in 0 until numBars) {             // one pass; upper bin index clamps to the array size
            val f0 = F_MIN * ratio.pow(i / numBars.toFloat())
            val f1 = F_MIN * ratio.pow((i + 1) / numBars.toFloat())
            // Bin index is f·fftSize/sampleRate; with 4096 at 48 kHz, 20 Hz lands in bin 1.
            val b0 = (fftSize * f0 / sampleRate).toInt().coerceAtLeast(0)
            // At least one bin keeps narrow low bars from reading nothing; if b0 reaches n the
            // loop is empty and the bar is 0.
            val b1 = minOf(n, maxOf(b0 + 1, (fftSize * f1 / sampleRate).toInt()))  // >= one bin
            var m = 0f
            for (k in b0 until b1) if (mags[k] > m) m = mags[k]
            if (m > rawFrameMax) rawFrameMax = m
            // tilt weight judged at the BAR CENTER (geometric) frequency
            val fc = F_MIN * ratio.pow((i + 0.5f) / numBars)
            // At 2 kHz the weight is +4.5 dB (×1.68); at 500 Hz it is ×0.60.
            val mt = m * 10f.pow(TILT_DB_PER_OCT * log2(fc / TILT_PIVOT_HZ) / 20f)
            tilted[i] = mt
            if (mt > frameMax) frameMax = mt
        }
        // Auto-gain: instant attack, slow per-frame release, floored.
        agcPeak = if (frameMax > agcPeak) frameMax else maxOf(agcPeak * AGC_RELEASE, AGC_FLOOR)
        rawPeak = if (rawFrameMax > rawPeak) rawFrameMax else maxOf(rawPeak * AGC_RELEASE, AGC_FLOOR)
        // Ceiling from the RAW peak-hold band max (so the tilt doesn't move it),
        // with headroom applied.
        ceilingDb = 20f * log10(maxOf(rawPeak * FS_REF, 1e-5f))
        floorDb = ceilingDb - DYN_RANGE_DB
        for (i in 0 until numBars) {
            val rel = tilted[i] / maxOf(agcPeak, AGC_FLOOR)     // peak bar -> 1.0
            val db = 20f * log10(maxOf(rel, 1e-5f))
            // Maps −48..0 dB to 0..1; a bar at half the peak (−6 dB) gives 0.875.
            out[i] = ((db + DYN_RANGE_DB) / DYN_RANGE_DB).coerceIn(0f, 1f)
        }
    }

    companion object {
        const val F_MIN = 20f
        const val F_MAX = 20000f
        /** Ceiling headroom factor applied to the raw peak. */
        private const val FS_REF = 4f
        /** Display range below the ceiling. */
        const val DYN_RANGE_DB = 48f
        /** Display tilt: +4.5 dB per octave about 1 kHz, weighting each bar by
         * m*10^(tilt*log2(fc/pivot)/20). */
        const val TILT_DB_PER_OCT = 4.5f
        const val TILT_PIVOT_HZ = 1000f
        private const val AGC_RELEASE = 0.994f   // per-frame release factor
        private const val AGC_FLOOR = 4e-4f      // keep relative dB finite on silence
    }
}
