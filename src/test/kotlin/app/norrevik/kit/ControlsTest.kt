/*
 * Renders the kit's controls on their own in the activity and drives them by touch, checking the
 * state they write back and their semantics. Because the main clock is stepped by hand, every
 * change is applied by advancing a frame. A second test checks that the kit's two text styles
 * resolve to bundled typefaces and not to the platform defaults.
 */
package app.norrevik.kit

import android.graphics.Typeface
import android.view.ViewConfiguration
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norrevik.choppa.lite.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ControlsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun controlsAnswerTheHand() {
        rule.mainClock.autoAdvance = false // LzDiamond spins on every frame, so Compose is never idle
        // Held outside the composition so that the assertions read what the controls wrote.
        var gain by mutableFloatStateOf(0f)
        var loop by mutableStateOf(false)
        var taps by mutableIntStateOf(0)
        // setContent replaces the activity's own screen with only these four controls.
        rule.runOnUiThread {
            rule.activity.setContent {
                Box(Modifier.lzScreen()) {
                    Column(Modifier.lzCard().width(300.dp)) {
                        // The range is -1..1, and 0.25 is the value that a double tap restores.
                        LzFader("GAIN", "%.2f".format(gain), gain, -1f..1f, 0.25f) { gain = it }
                        LzBlockToggle("SYNC", loop) { loop = !loop }
                        LzReadout("PEAK", "-3 dB")
                        LzNodeTab("NODE", "SEND TO FM-1") { taps++ }
                    }
                }
            }
        }
        // The new content is a state write; it is applied here, not through Compose's one UI dispatcher per JVM.
        Snapshot.sendApplyNotifications()
        rule.waitForIdle()
        // Advances up to 50 frames until SYNC is composed, because time does not move on its own.
        repeat(50) { if (rule.onAllNodesWithText("SYNC").fetchSemanticsNodes().isEmpty()) rule.mainClock.advanceTimeByFrame() }
        val fader = rule.onNodeWithContentDescription("GAIN", substring = true)
        // The first move must clear the touch slop before the drag counts.
        val slop = ViewConfiguration.get(rule.activity).scaledTouchSlop
        // the drag moves the value by its share of the track width x the span (2), past the touch slop
        fader.performTouchInput { down(center); moveBy(Offset(slop + width * 0.1f, 0f)) }
        rule.mainClock.advanceTimeByFrame()
        // Past the slop the drag counts 0.1 + 0.15 = 0.25 of the width; times the span of 2, that
        // is +0.5 from 0.
        fader.performTouchInput { moveBy(Offset(width * 0.15f, 0f)); up() }
        rule.mainClock.advanceTimeByFrame()
        assertEquals(0.5f, gain, 0.01f)
        // The fader's content description joins the label with its formatted value.
        rule.onNodeWithContentDescription("GAIN 0.50").assertExists()
        fader.performTouchInput { doubleClick() }
        assertEquals(0.25f, gain)

        rule.onNodeWithText("SYNC").performClick()
        assertTrue(loop)
        rule.onNodeWithText("SYNC").performClick()
        assertFalse(loop)
        rule.onNodeWithText("PEAK").assertExists()
        rule.onNodeWithText("-3 dB").assertExists()
        // The node tab's content description joins its label and text with a space.
        rule.onNodeWithContentDescription("NODE SEND TO FM-1").performClick()
        assertEquals(1, taps)
    }

    @Test fun kitStylesResolveTheirTwoFonts() {
        val fonts = createFontFamilyResolver(rule.activity)
        // Both must resolve to a Typeface other than the default bold and default, which shows
        // that the bundled fonts loaded.
        val text = fonts.resolve(LZ.text(12).fontFamily, FontWeight.Bold).value
        val micro = fonts.resolve(LZ.micro(12).fontFamily).value
        assertTrue(text is Typeface && micro is Typeface)
        assertNotEquals(Typeface.DEFAULT_BOLD, text)
        assertNotEquals(Typeface.DEFAULT, micro)
    }
}
