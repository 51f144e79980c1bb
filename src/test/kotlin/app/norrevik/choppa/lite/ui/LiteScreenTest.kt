/*
 * Drives the main screen through its content descriptions while the main looper is kept to the
 * wall clock, because the engine records and plays in real time. The first test walks the menu
 * doors, the back button, the remote switch and the link to microphone settings. The second
 * records a generated take through REC and FINISH, and then edits its pad. It uses LOOP, REV,
 * STOP, a pitch drag on CHOP, a window drag on TAKE and AUTO, and checks each one against the
 * engine's state and Native voice heads.
 */
package app.norrevik.choppa.lite.ui

import android.Manifest
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norrevik.choppa.lite.LiteApp
import app.norrevik.choppa.lite.MainActivity
import app.norrevik.choppa.lite.engine.Native
import app.norrevik.kit.audio.Wav
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.exp
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LiteScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as LiteApp

    /**
     * Taps the node whose content description is label; it fails if there is no such node.
     */
    private fun tap(label: String) = rule.onNodeWithContentDescription(label).performTouchInput { click() }

    // The app runs in real time: the main looper's clock is kept to the wall clock.
    private fun live(ms: Long, done: () -> Boolean = { false }) {
        // Steps 20 ms at a time, sleeping and then advancing the looper by the same amount, until
        // done holds or ms of wall time have passed.
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    @Test fun menuOpensEachPanelAndBackReturnsToThePads() {
        // Each pair names a menu door and a text found only inside the panel it opens.
        for ((door, inside) in listOf("HELP" to "RECORD", "FM-1" to "FIDELITY", "LIBRARY" to "+ NEW TAKE", "STATIONS" to "MICROPHONE")) {
            tap("MENU"); tap(door)
            rule.onNodeWithText(inside).assertExists()
            tap("BACK")
            // PAD 16 being on show is taken as proof that the pads screen is back.
            rule.onNodeWithContentDescription("PAD 16").assertExists()
        }
        // FM-1 is also reached straight from the pads screen, without going through the menu.
        tap("FM-1")
        rule.onNodeWithText("FIDELITY").assertExists()
        tap("BACK")
        tap("MENU"); tap("WHAT'S NEW")
        assertNotNull(app.whatsNew.showing)
        tap("BACK")
        assertNull(app.whatsNew.showing)
        tap("MENU")
        val was = app.remote
        tap("REMOTE CONTROL")
        assertEquals(!was, app.remote)
        tap("BACK")
        // Never granted: the way to the system settings shows.
        tap("OPEN MICROPHONE SETTINGS")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test fun recordedTakeIsPlayedAndEditedThroughItsControls() {
        // Three seconds of short decaying hits, one every 180 ms, as the microphone.
        val rate = 24000
        // 3 s at 24,000 Hz. t restarts every 4,320 frames (180 ms) and decays as exp(-60t). The
        // sine's argument grows faster over the take because its factor rises from 0.05 to 0.35.
        val pcm = FloatArray(rate * 3) { i ->
            val t = (i % (rate * 18 / 100)).toFloat() / rate
            (0.8f * exp(-t * 60f) * sin(i * (0.05f + i / (rate * 3f) * 0.3f)))
        }
        val data = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        pcm.forEach { data.putShort((it * 32767).toInt().toShort()) }
        // Written at 24,000 Hz, unlike the 48,000 Hz files that Takes writes.
        File(System.getenv("CHOPPA_MIC")).writeBytes(Wav.header(rate, 16, 1, pcm.size * 2L) + data.array())
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val e = app.engine

        tap("REC")
        // Waits up to 5 s for capture to begin, captures for 2.5 s, then waits up to 5 s for a
        // bank with no work in progress. The message explains a failure.
        live(5000) { e.recording }
        live(2500)
        tap("FINISH")
        live(5000) { e.hasBank && !e.working }
        assertTrue(e.message, e.hasBank)

        // PAD 4 is index 3 in the engine.
        tap("PAD 4")
        assertEquals(3, e.selected)
        assertTrue(Native.nHead(3) >= 0f)
        // Three LOOP taps step the mode 1, 2, 0.
        val loops = List(3) { tap("LOOP"); e.loops[3] }
        assertEquals(listOf(1, 2, 0), loops)
        tap("REV")
        assertTrue(e.reversed[3])

        // A looping pad sounds until the square stops it.
        tap("LOOP"); tap("STOP"); tap("PAD 4")
        assertTrue(Native.nHead(3) >= 0f)
        tap("STOP")
        assertEquals(-1f, Native.nHead(3))

        rule.onNodeWithContentDescription("CHOP").performTouchInput {
            // An upward drag of 100 px on CHOP raises the pitch, and a double tap sets it back to
            // 0.
            down(center); moveBy(Offset(0f, -50f)); moveBy(Offset(0f, -50f)); up()
        }
        assertTrue(e.pitches[3] > 0)
        rule.onNodeWithContentDescription("CHOP").performTouchInput { doubleClick() }
        assertEquals(0, e.pitches[3])

        rule.onNodeWithContentDescription("TAKE").performTouchInput {
            // A 60 px drag from the left edge of TAKE moves the window start above 0. AUTO then
            // chops the window again.
            down(centerLeft); moveBy(Offset(60f, 0f)); up()
        }
        assertTrue(e.windowLo > 0)
        tap("AUTO")
        assertEquals("Chopped again · tap the chops", e.message)
    }
}
