package app.norrevik.kit.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Butterworth highpass / lowpass filters of order 1..[MAX_ORDER], built as
 * cascaded biquad sections plus a first-order section for odd orders.
 *
 * The biquads follow H(jΩ) = 1/√(1+(Ω/Ω_c)^2N) for the lowpass and the
 * Ω↔1/Ω mapping of it for the highpass.
 *
 * [configure] designs the cascade; [process] is the per-sample audio path
 * (Direct Form I biquads).
 */
class Butterworth {

    // Odd orders add a first-order section (+6 dB/oct); Cascade orders up to 12.
    private val sections = MAX_ORDER / 2
    private val b0 = FloatArray(sections) { 1f }
    private val b1 = FloatArray(sections)
    private val b2 = FloatArray(sections)
    private val a1 = FloatArray(sections)
    private val a2 = FloatArray(sections)
    private val x1 = FloatArray(sections)
    private val x2 = FloatArray(sections)
    private val y1 = FloatArray(sections)
    private val y2 = FloatArray(sections)
    private var used = 0
    private var hasOnePole = false
    private var onePoleA = 0f
    private var onePoleState = 0f
    private var isHighpass = false

    /**
     * (Re)designs the cascade at [hz], clamped to 1 Hz .. 0.49 of the sample rate.
     * Filter state is cleared only when the order or the filter type changes;
     * a retune of the same shape keeps it.
     */
    fun configure(highpass: Boolean, hz: Float, order: Int, sampleRate: Float) {
        val ord = order.coerceIn(1, MAX_ORDER)
        val fc = max(1f, min(hz, 0.49f * sampleRate))
        // Compares against the previous design, so it must run before used and hasOnePole are
        // overwritten below. Order 5 is stored as used 2 plus the one-pole. The initial state (0,
        // false) makes the first call always clear state.
        val geometryChanged = (ord != (used * 2 + if (hasOnePole) 1 else 0)) || (highpass != isHighpass)
        isHighpass = highpass
        // Bilinear transform with pre-warping; ω0 is the digital critical freq.
        val w0 = 2f * PI.toFloat() * fc / sampleRate
        val cw = cos(w0)
        val sw = sin(w0)
        val pairs = ord / 2
        for (k in 0 until pairs) {
            // Analog biquad k of the order-n prototype: 1/Q_k = 2cos((2k+1)π/(2n)); odd n: 2cos((k+1)π/n).
            val theta = if (ord % 2 == 1) (k + 1f) * PI.toFloat() / ord else (k * 2f + 1f) * PI.toFloat() / (ord * 2f)
            // θ stays below π/2, so q is at least 0.5; order 4 gives q ≈ 0.541 (k 0) and ≈ 1.307
            // (k 1).
            val q = 1f / (2f * cos(theta))
            // Flooring Q just above 0.5 keeps alpha below sw.
            val alpha = sw / (2f * max(0.5001f, q))
            val a0 = 1f + alpha
            if (highpass) {                              // HPF = S(Ω_c/Ω)
                b0[k] = (1f + cw) / 2f / a0
                b1[k] = -(1f + cw) / a0
            } else {                                     // LPF
                b0[k] = (1f - cw) / 2f / a0
                b1[k] = (1f - cw) / a0
            }
            // Both the lowpass and highpass biquads have b2 equal to b0.
            b2[k] = b0[k]
            a1[k] = -2f * cw / a0
            a2[k] = (1f - alpha) / a0
            if (geometryChanged) { x1[k] = 0f; x2[k] = 0f; y1[k] = 0f; y2[k] = 0f }
        }
        used = pairs
        hasOnePole = ord % 2 == 1
        if (hasOnePole) {
            // Impulse-invariant first-order pole: unity gain at DC.
            onePoleA = exp(-w0)
            if (geometryChanged) onePoleState = 0f
        }
    }

    fun clear() {
        for (k in 0 until sections) { x1[k] = 0f; x2[k] = 0f; y1[k] = 0f; y2[k] = 0f }
        onePoleState = 0f
    }

    /** One sample through the cascade. */
    fun process(input: Float): Float {
        var v = input
        for (k in 0 until used) {
            // Direct Form I: each section keeps its own last two inputs and outputs, and its
            // output feeds the next section.
            val y = b0[k] * v + b1[k] * x1[k] + b2[k] * x2[k] - a1[k] * y1[k] - a2[k] * y2[k]
            x2[k] = x1[k]; x1[k] = v; y2[k] = y1[k]; y1[k] = y; v = y
        }
        if (hasOnePole) {
            val lp = (1f - onePoleA) * v + onePoleA * onePoleState
            onePoleState = lp
            // The highpass one-pole is the input minus its lowpass part.
            v = if (isHighpass) v - lp else lp
        }
        return v
    }

    companion object {
        const val MAX_ORDER = 12

        /** |H| at [f] for a Butterworth cascade (see class doc). */
        fun magnitude(f: Float, cutoff: Float, order: Int, highpass: Boolean, sampleRate: Float): Float {
            // Non-positive inputs report the DC value: 0 for highpass, 1 for lowpass.
            if (f <= 0f || cutoff <= 0f || sampleRate <= 0f) return if (highpass) 0f else 1f
            val nyq = sampleRate / 2f
            // Keeping both below Nyquist stops tan from reaching π/2.
            val ff = minOf(f, 0.999f * nyq)
            val fc = minOf(cutoff, 0.999f * nyq)
            // Pre-warped bilinear frequencies — the same mapping configure() uses.
            val tf = tan(PI.toFloat() * ff / sampleRate)
            val tc = tan(PI.toFloat() * fc / sampleRate)
            if (tc <= 0f) return if (highpass) 0f else 1f
            val n = order.coerceIn(1, MAX_ORDER).toFloat()
            // LP: 1/(1+(Ω/Ωc)^2N); HP: 1/(1+(Ωc/Ω)^2N). Compute in dB-ratio
            // space (ln) for numeric stability at very steep orders.
            val lnRatio = 2f * n * ln(tf / tc)
            val arg = if (highpass) -lnRatio else lnRatio
            // exp(80) still fits in a Float; beyond ±80, 1/√(1+exp) is taken as 0 or 1. At f equal
            // to the cutoff arg is 0, giving 1/√2 (−3 dB).
            if (arg > 80f) return 0f
            if (arg < -80f) return 1f
            return 1f / sqrt(1f + exp(arg))
        }
    }
}
