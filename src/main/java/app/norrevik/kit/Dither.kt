package app.norrevik.kit

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Ordered-dither masks. A fixed rank per base cell (read from R.raw.dither_ranks) is compared
 * against a per-level threshold, so cells switch on in a stable order as the level rises and
 * switch off in the reverse order as it falls.
 */
object Dither {
    const val LEVELS = 12
    const val CELLS = 32

    // step durations in milliseconds for the fill-in and fill-out animations
    const val STEP_MS = 30L
    const val OUT_STEP_MS = 20L

    // threshold per level: base cells with a rank below shown[level] are ink
    private val shown = IntArray(LEVELS + 1)
    private var rank: IntArray? = null
    private val masks = HashMap<Int, ImageBitmap>() // level*64+cellSize → mask

    // Blank lines and "#" lines are skipped; a "shown:" line lists the per-level thresholds,
    // every other line holds base-cell ranks in row order.
    private fun load(context: Context) {
        // rank is assigned only after the whole file has been read. If a token fails toInt, rank
        // stays null and the next call reads the file again.
        if (rank != null) return
        val r = IntArray(CELLS * CELLS)
        var n = 0
        context.resources.openRawResource(R.raw.dither_ranks).bufferedReader().forEachLine { line ->
            val t = line.trim()
            if (t.isEmpty() || t.startsWith("#")) return@forEachLine
            if (t.startsWith("shown:")) {
                t.removePrefix("shown:").trim().split(Regex("\\s+")).forEachIndexed { i, v ->
                    if (i <= LEVELS) shown[i] = v.toInt()
                }
            } else for (v in t.split(Regex("\\s+"))) if (n < r.size) r[n++] = v.toInt()
        }
        rank = r
    }

    /** White-on-transparent ARGB mask, CELLS × cell pixels square, for one (level, cell size).
     *  Cached per (level, cellSize). */
    fun mask(context: Context, level: Int, cell: Int): ImageBitmap {
        load(context)
        // Keys stay distinct only while cell is below 64. For example, level 3 with cell 4 gives
        // 196. The key uses the unclamped level.
        val key = level * 64 + cell
        masks[key]?.let { return it }
        val n = CELLS * cell
        val px = IntArray(n * n)
        val on = shown[level.coerceIn(0, LEVELS)]
        val r = rank!!
        for (y in 0 until n) for (x in 0 until n)
            // The mask is 32*cell pixels per side. Cell 3 gives 96×96, with each rank covering a
            // 3×3 block. Pixels left at 0 stay transparent.
            if (r[(y / cell) * CELLS + (x / cell)] < on) px[y * n + x] = 0xFFFFFFFF.toInt()
        val bitmap = Bitmap.createBitmap(px, n, n, Bitmap.Config.ARGB_8888).asImageBitmap()
        masks[key] = bitmap
        return bitmap
    }
}
