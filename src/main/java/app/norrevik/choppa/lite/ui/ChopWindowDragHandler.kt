package app.norrevik.choppa.lite.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import app.norrevik.choppa.lite.engine.LiteEngine
import kotlin.math.abs

/**
 * Handles one drag gesture on a chop's waveform window.
 *
 *   1. Awaits the first pointer-down to decide what is targeted: the nearest chop boundary
 *      within 32 dp, otherwise the chop body.
 *   2. Loops over pointer events until the pointer lifts.
 *   3. Dragging a boundary calls [LiteEngine.setEdge]; a vertical drag on the body calls
 *      [LiteEngine.setPitch].
 *   4. If the pointer moved past the touch slop, calls [LiteEngine.saveWindow] on lift.
 */
internal class ChopWindowDragHandler(
    private val engine: LiteEngine,
    /** Index of the slot being edited. */
    private val pad: Int,
) {
    suspend fun AwaitPointerEventScope.handleDrag() {
        val down = awaitFirstDown()
        val w = size.width.toFloat()
        val f0 = engine.edges[pad]
        val f1 = engine.edges[pad + 1]
        // The view spans the chop plus a quarter of its length (at least MIN_CHOP) on each side,
        // clamped to the take. E.g. edges 1000 and 3000 give a 500–3500 view when MIN_CHOP is
        // below 500.
        val side = ((f1 - f0) * 0.25f).toInt().coerceAtLeast(LiteEngine.MIN_CHOP)
        val lo = (f0 - side).coerceAtLeast(0)
        val hi = (f1 + side).coerceAtMost(engine.frames)
        // At least 1, so the frame-to-pixel divisions never divide by zero.
        val len = maxOf(1, hi - lo).toFloat()
        val x0 = (f0 - lo) / len * w
        val x1 = (f1 - lo) / len * w
        val dist0 = abs(down.position.x - x0)
        val dist1 = abs(down.position.x - x1)
        // Nearest boundary handle within 32 dp; anything else targets the body.
        val handle = when {
            // Ties go to the start boundary.
            dist0 <= dist1 && dist0 < 32.dp.toPx() -> 1
            dist1 < 32.dp.toPx() -> 2
            else -> 3
        }
        val startPitch = engine.pitches[pad]
        val pitchStepPx = 10.dp.toPx()
        val touchSlop = 4.dp.toPx()
        var moved = false
        while (true) {
            val event = awaitPointerEvent()
            val pt = event.changes.firstOrNull { it.pressed } ?: break
            when (handle) {
                // Boundary handles: continuous reposition.
                1 -> engine.setEdge(pad, lo + (pt.position.x / w * len).toInt())
                2 -> engine.setEdge(pad + 1, lo + (pt.position.x / w * len).toInt())
                // Body: past 6 dp of vertical travel, each pitchStepPx shifts the pitch by one step.
                else -> {
                    val dy = down.position.y - pt.position.y   // positive = pointer moved up
                    // Pitch is set relative to startPitch rather than accumulated: 25 dp up with
                    // 10 dp steps gives +2.
                    if (abs(dy) > 6.dp.toPx()) engine.setPitch(pad, startPitch + (dy / pitchStepPx).toInt())
                }
            }
            val travel = (pt.position - down.position).getDistance()
            // Nothing is consumed until travel exceeds the slop, so a tap never reaches
            // saveWindow.
            if (travel > touchSlop) {
                moved = true
                pt.consume()
            }
        }
        if (moved) engine.saveWindow()
    }
}
