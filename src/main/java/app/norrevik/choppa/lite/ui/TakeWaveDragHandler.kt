package app.norrevik.choppa.lite.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import app.norrevik.choppa.lite.engine.LiteEngine
import kotlin.math.abs

/**
 * Handles drag gestures on the loaded-take waveform.
 *
 *   1. Awaits the first pointer-down.
 *   2. Computes which window handle (start or end) is nearest within a 36 dp radius;
 *      if neither, the gesture is ignored.
 *   3. Loops, consuming pointer events, updating [LiteEngine.setWindow] on each move,
 *      until the pointer lifts.
 *   4. If the handle was actually moved, calls [LiteEngine.saveWindow] to persist.
 */
internal class TakeWaveDragHandler(private val engine: LiteEngine) {
    suspend fun AwaitPointerEventScope.handleWindowDrag() {
        val down = awaitFirstDown()
        val w = size.width.toFloat()
        // Window bounds are mapped from frames to pixels across the view width.
        val lo = engine.windowLo.toFloat() / engine.frames * w
        val hi = engine.windowHi.toFloat() / engine.frames * w
        val reach = 36.dp.toPx()
        val handle = when {
            // Ties pick the start handle.
            abs(down.position.x - lo) <= abs(down.position.x - hi) &&
                abs(down.position.x - lo) < reach -> 1
            abs(down.position.x - hi) < reach -> 2
            else -> 0
        }
        // Presses away from both handles return without consuming any event.
        if (handle == 0) return
        var moved = false
        while (true) {
            val event = awaitPointerEvent()
            val pt = event.changes.firstOrNull { it.pressed } ?: break
            // Clamped so dragging past either view edge pins to frame 0 or frames.
            val frame = ((pt.position.x / w).coerceIn(0f, 1f) * engine.frames).toInt()
            if (handle == 1) engine.setWindow(frame) else engine.setWindow(null, frame)
            // Any move event counts here, since there is no slop threshold.
            moved = true
            pt.consume()
        }
        if (moved) engine.saveWindow()
    }
}
