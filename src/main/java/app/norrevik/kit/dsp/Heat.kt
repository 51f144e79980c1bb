package app.norrevik.kit.dsp

/**
 * Heatmap palette. Input is 0..1; output is a packed ARGB color.
 *  - [argb]    : near-black -> teal -> amber -> white.
 *  - [sideArgb]: a fixed amber color whose alpha rises with the input.
 */
object Heat {
    private val stops = floatArrayOf(0f, 0.40f, 0.75f, 1f)
    private val r = floatArrayOf(0.02f, 0.10f, 0.99f, 1.00f)
    private val g = floatArrayOf(0.03f, 0.60f, 0.84f, 1.00f)
    private val b = floatArrayOf(0.06f, 0.75f, 0.35f, 1.00f)

    fun argb(v: Float): Int {
        val x = v.coerceIn(0f, 1f)
        var i = 1
        // Finds the segment containing x; i stays in 1..3, so i − 1 is a valid stop. For v 0.5, i
        // is 2 and t ≈ 0.29.
        while (i < stops.size - 1 && x > stops[i]) i++
        val t = (x - stops[i - 1]) / (stops[i] - stops[i - 1])
        val rr = (255f * (r[i - 1] + t * (r[i] - r[i - 1]))).toInt()
        val gg = (255f * (g[i - 1] + t * (g[i] - g[i - 1]))).toInt()
        val bb = (255f * (b[i - 1] + t * (b[i] - b[i - 1]))).toInt()
        return 0xFF000000.toInt() or (rr shl 16) or (gg shl 8) or bb
    }

    fun sideArgb(v: Float): Int {
        // Transparent at or below 0.06, fully opaque from 0.70 upward.
        val a = ((v - 0.06f) / 0.64f).coerceIn(0f, 1f)
        if (a <= 0f) return 0
        val aa = (255f * a).toInt()
        return (aa shl 24) or (0xD6 shl 16) or (0xA6 shl 8) or 0x2E
    }
}
