/*
 * Computes windowed magnitude spectra of fixed-size blocks: the constructor precomputes a Hann
 * window, twiddle tables and a bit-reversal permutation, and magnitudes() reuses shared re/im
 * scratch arrays, so calls on one instance must not overlap.
 */
package app.norrevik.kit.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * In-place iterative radix-2 FFT with a Hann window and precomputed twiddles.
 * [size] must be a power of two. Not thread-safe — one instance per consumer.
 */
class Fft(val size: Int) {
    init { require(size > 0 && (size and (size - 1)) == 0) { "size must be a power of two" } }
    private val half = size / 2
    private val window = FloatArray(size) { (0.5 - 0.5 * cos(2.0 * PI * it / size)).toFloat() }
    private val cosT = FloatArray(half) { cos(2.0 * PI * it / size).toFloat() }
    private val sinT = FloatArray(half) { sin(2.0 * PI * it / size).toFloat() }
    /**
     * rev[i] is i with its low log2(size) bits reversed; for size 8, index 1 (001) maps to 4
     * (100).
     */
    private val rev = IntArray(size).also { r ->
        var bits = 0
        while ((1 shl bits) < size) bits++
        for (i in 0 until size) {
            var x = i; var y = 0
            repeat(bits) { y = (y shl 1) or (x and 1); x = x shr 1 }
            r[i] = y
        }
    }
    private val re = FloatArray(size)
    private val im = FloatArray(size)

    /**
     * Windows [samples] (size elements) and writes [size]/2 bin magnitudes,
     * scaled by 1/[size], into [out].
     */
    fun magnitudes(samples: FloatArray, out: FloatArray) {
        for (i in 0 until size) {
            // Scattering into bit-reversed order lets the butterfly stages below work in place.
            re[rev[i]] = samples[i] * window[i]
            im[i] = 0f
        }
        var len = 2
        while (len <= size) {
            // step strides the twiddle table so a stage of length len uses angles 2πk/len; at len
            // 2 only k=0 is used.
            val step = size / len
            val h = len / 2
            var i = 0
            while (i < size) {
                var k = 0
                for (j in i until i + h) {
                    val wr = cosT[k]; val wi = -sinT[k]
                    val tr = re[j + h] * wr - im[j + h] * wi
                    val ti = re[j + h] * wi + im[j + h] * wr
                    re[j + h] = re[j] - tr; im[j + h] = im[j] - ti
                    re[j] = re[j] + tr; im[j] += ti
                    k += step
                }
                i += len
            }
            len = len shl 1
        }
        val s = 1f / size
        // Only the first size/2 bins are written, so out needs at least size/2 elements.
        for (i in 0 until half) out[i] = sqrt(re[i] * re[i] + im[i] * im[i]) * s
    }
}
