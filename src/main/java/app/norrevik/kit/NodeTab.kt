/*
 * Draws a tappable tab made of an animated 3D diamond beside a tinted bar whose left edge is
 * notched, with two single-line texts on the bar. LzNodeTab lays out the row, hands its tint to
 * both the diamond and the bar, and passes the kicker and line, joined by a space, to lzTap with
 * the tap handler. LzDiamond runs its own frame clock and redraws the octahedron every frame from
 * the elapsed time.
 */
package app.norrevik.kit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Collapsed node tab: a spinning diamond next to a notched bar that shows a small kicker
 *  above a bold line. Tapping it calls [onTap]. */
@Composable
fun LzNodeTab(kicker: String, line: String, modifier: Modifier = Modifier,
              tint: Color = LZ.accent, onTap: () -> Unit) {
    Row(modifier.lzTap("$kicker $line", onClick = onTap), verticalAlignment = Alignment.CenterVertically) {
      LzDiamond(tint, Modifier.size(34.dp, 48.dp))
      // The 4dp left shift makes the bar overlap the diamond's right edge.
      Column(Modifier.offset(x = (-4).dp)
          .drawBehind {
              // The path's last point at (n, mid-height) cuts a V into the left edge. The 20dp
              // start padding keeps the text clear of this 13dp notch.
              val n = 13.dp.toPx()
              drawPath(Path().apply {
                  moveTo(0f, 0f); lineTo(size.width, 0f); lineTo(size.width, size.height)
                  lineTo(0f, size.height); lineTo(n, size.height / 2); close()
              }, tint)
          }
          .padding(start = 20.dp, end = 12.dp, top = 9.dp, bottom = 9.dp)) {
        LzText(kicker, 9, weight = FontWeight.Bold, tracking = 1.5f, color = LZ.bg.copy(alpha = 0.75f), maxLines = 1)
        LzText(line, 12, weight = FontWeight.Bold, color = LZ.bg, maxLines = 1)
      }
    }
}

/** An octahedron spinning about its vertical axis with a bob, with shaded faces and a faint glow. */
@Composable
fun LzDiamond(tint: Color, modifier: Modifier = Modifier) {
    var t by remember { mutableFloatStateOf(0f) }
    // The first frame's time is the base, and each later frame sets t to the seconds since then.
    // Writing t redraws the Canvas. Keying on Unit keeps recomposition from restarting the clock.
    LaunchedEffect(Unit) { val b = withFrameNanos { it }; while (true) withFrameNanos { t = (it - b) / 1e9f } }
    // Shades run from darkest to lightest, so a higher lighting index picks a brighter face.
    val shades = remember(tint) { listOf(lerp(tint, Color.Black, .62f), lerp(tint, Color.Black, .34f),
                                         tint, lerp(tint, Color.White, .45f)) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.matchParentSize()) {
            val spin = t * 1.9634955f                 // 112.5°/s spin
            val bob = sin(t * 2.8559933f) * size.height * 0.05f
            val cx = size.width / 2f; val cy = size.height / 2f + bob
            val radius = size.width * 0.42f; val up = size.height * 0.36f
            val mx = FloatArray(4); val mz = FloatArray(4)
            // These are the four equator vertices, 90° apart and turned by spin. mx is the screen
            // x and mz is the depth.
            for (a in 0..3) { val ang = a * 1.5707964f + spin; mx[a] = cos(ang); mz[a] = sin(ang) }
            val lx = -0.45f; val ly = -0.70f; val lz = 0.55f     // upper-left light
            for (top in intArrayOf(-1, 1)) for (a in 0..3) {
                val b = (a + 1) % 4
                // The face normal is the midpoint of its two equator vertices plus ±0.62
                // vertically. top = -1 is the upper pyramid, because screen y grows downward.
                val nx = (mx[a] + mx[b]) * .5f; val nz = (mz[a] + mz[b]) * .5f; val ny = top * 0.62f
                val nl = sqrt(nx * nx + ny * ny + nz * nz)
                // Only faces whose normal has positive depth are drawn.
                if (!(nz / nl <= 0f)) {     // cull faces pointing away
                    val l = ((nx / nl) * lx + (ny / nl) * ly + (nz / nl) * lz).coerceIn(-1f, 1f)
                    // This maps l from -1..1 to an index 0..3. For example, l = 0.2 gives 0.6 ×
                    // 3.99 = 2.39, which is index 2, the plain tint.
                    val c = shades[(((l + 1f) / 2f) * 3.99f).toInt().coerceIn(0, 3)]
                    drawPath(Path().apply {
                        // Depth is dropped, so each face becomes a flat triangle from two equator
                        // points at cy to the apex.
                        moveTo(cx + mx[a] * radius, cy); lineTo(cx + mx[b] * radius, cy); lineTo(cx, cy + top * up); close()
                    }, c)
                }
            }
            // The glow is drawn last, at 10% alpha, over the faces.
            drawCircle(tint.copy(alpha = .10f), radius * 1.5f, Offset(cx, cy))
        }
    }
}
