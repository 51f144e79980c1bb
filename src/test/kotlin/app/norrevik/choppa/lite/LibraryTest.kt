/*
 * Robolectric tests of what LiteApp and LiteEngine keep, run with MainActivity up. They cover the
 * take library, the adoption of an old single bank as TAKE 1, and stations, FM-1 choices and
 * remote control surviving into a fresh LiteApp. They also cover the capture and radio being
 * cancelled when the activity stops and resuming when it returns, and when the what's-new card
 * shows.
 */
package app.norrevik.choppa.lite

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norrevik.choppa.lite.engine.BankStore
import app.norrevik.choppa.lite.engine.LiteEngine
import app.norrevik.choppa.lite.engine.TakeStore
import app.norrevik.kit.WhatsNewStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The library, what is kept across starts, leaving and coming back, and what's new. */
@RunWith(AndroidJUnit4::class)
class LibraryTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as LiteApp
    private val e get() = app.engine
    private val station = "http://127.0.0.1:9/live.wav"

    @Test fun aTakeLoadsAsLeftComesBackOnTheNextStartAndDeletesToTheNext() {
        Takes.record(app, Takes.hits(2.2, 0.6, 0.9, 1.2, 1.5), 2_000)
        val first = e.takeId
        e.setWindow(start = 2400)
        e.setPitch(3, 5)
        e.cycleLoop(4)
        e.toggleReverse(5)
        e.saveWindow()
        val edges = e.edges
        e.newTake()
        assertEquals("TAKE 2 · press rec", e.message)
        assertFalse(e.hasBank)
        Takes.record(app, Takes.hits(2.2, 0.7, 1.1), 2_000)
        assertEquals(listOf("TAKE 2", "TAKE 1"), e.takes.map { it.name })
        e.pickTake(first)
        assertEquals("TAKE 1 · tap the chops", e.message)
        // The live engine and a fresh LiteEngine read from storage must agree.
        for (x in listOf(e, LiteEngine(app))) {
            assertArrayEquals(edges, x.edges)
            assertEquals(2400, x.windowLo)
            assertEquals(listOf(5, 1, true), listOf(x.pitches[3], x.loops[4], x.reversed[5]))
        }
        e.deleteTake(first)
        assertEquals("TAKE 2 · tap the chops", e.message)
        assertEquals(listOf("TAKE 2"), TakeStore.list(app).map { it.name })
    }

    @Test fun anOldSingleBankIsAdoptedAsTake1WithItsEdges() {
        val dir = File(app.filesDir, "lite").apply { mkdirs() }
        // 17 edges, 3000 frames apart, mark 16 chops.
        val grid = IntArray(17) { it * 3000 }
        File(dir, "bank.f32").writeBytes(BankStore.encode(Takes.hits(1.0, 0.2, 0.6)))
        File(dir, "bank.edit.json").writeText(JSONObject().put("edges", JSONArray(grid.toList())).toString())
        val next = LiteEngine(app)
        assertEquals("TAKE 1", next.takeName)
        assertArrayEquals(grid, next.edges)
        // The old bank file is gone once adopted.
        assertFalse(File(dir, "bank.f32").exists())
    }

    @Test fun stationsFm1SettingsAndRemoteControlAreKept() {
        e.addStation(station, "mine")
        app.fm1.pickFidelity(4)
        app.fm1.pickSlot(1)
        app.fm1.pickTrack(3)
        app.remoteControl(true)
        val next = LiteApp()
        // Application.attach is called by reflection so the new LiteApp has the same base context,
        // and storage, before onCreate.
        Application::class.java.getDeclaredMethod("attach", Context::class.java)
            .apply { isAccessible = true }.invoke(next, app.baseContext)
        next.onCreate()
        assertEquals(listOf("MINE" to station), next.engine.userStations.toList())
        assertEquals(station, next.engine.station)
        assertEquals(listOf(4, 1, 3), listOf(next.fm1.fidelity, next.fm1.slot, next.fm1.track))
        assertTrue(next.remote)
    }

    @Test fun leavingCancelsACaptureAndTheRadioAndComingBackResumes() {
        Takes.wav(Takes.hits(2.0, 0.5))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        e.record()
        assertTrue(Takes.until { e.recording })
        val scenario = rule.activityRule.scenario
        // CREATED takes the activity through onStop, which must cancel the capture.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals("Recording interrupted. Bank kept.", e.message)
        assertFalse(e.recording || e.working)
        scenario.moveToState(Lifecycle.State.RESUMED)
        e.selectStation(station, "MINE")
        assertTrue(e.stationOn)
        scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(e.stationOn)
        assertEquals("OFF", e.stationStatus)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertNotEquals("OFF", e.stationStatus)
    }

    @Test fun whatsNewShowsAfterAnUpdateNotOnAFirstRun() {
        assertNull(app.whatsNew.showing)
        val prefs = app.getSharedPreferences("choppa-lite", Context.MODE_PRIVATE)
        prefs.edit().putString("whatsnew.seen", "0.1.0").apply()
        // The last seen version is 0.1.0 against a current 0.2.0, so the first store shows 0.2.0.
        // A second store over the same preferences shows nothing, so showing it once counts as
        // seen.
        assertEquals("0.2.0", WhatsNewStore(prefs, "0.2.0", LiteReleases.all).showing?.version)
        assertNull(WhatsNewStore(prefs, "0.2.0", LiteReleases.all).showing)
        app.whatsNew.openLatest()
        assertSame(LiteReleases.all[0], app.whatsNew.showing)
    }
}
