package app.norrevik.choppa.lite.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Press handler for a chop pad.
 *
 * While [enabled], a press marks the pad [held], fires [onHit], and clears [held] once the
 * press is released or cancelled. When `false`, neither [onHit] nor [held] are touched.
 */
internal class ChopPadPressHandler(
    private val enabled: Boolean,
    private val onHit: () -> Unit,
    private val held: MutableState<Boolean>,
) {
    suspend fun PressGestureScope.handlePress(offset: Offset) {
        if (!enabled) return
        held.value = true
        // The hit fires on touch-down, before release is awaited.
        onHit()
        // Returns on both release and cancel, so held is cleared either way.
        tryAwaitRelease()
        held.value = false
    }
}
