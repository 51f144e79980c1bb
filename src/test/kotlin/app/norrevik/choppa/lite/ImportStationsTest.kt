/*
 * Robolectric tests of importing WAV files and of radio stations, run on a live LiteEngine. The
 * top-level wav helper writes 16-bit PCM test files, and until() pumps the main looper in real
 * time so work running off it can finish. The tests check that an import is normalized, that
 * rejected files keep the bank, and that a failed save yields a new take without touching the old
 * one. A final test walks a station from a local StationServer through add, record, stop, resume
 * and remove.
 */
package app.norrevik.choppa.lite

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norrevik.choppa.lite.engine.LiteEngine
import app.norrevik.choppa.lite.engine.TakeStore
import app.norrevik.kit.audio.Wav
import app.norrevik.stubs.media.StationServer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Writes a 16-bit PCM WAV whose sample (frame, channel) is [s]. */
fun wav(f: File, rate: Int, frames: Int, channels: Int = 1, s: (Int, Int) -> Double): File = f.apply {
    val data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
    // Each value is multiplied by 32767 and truncated toward zero, so 0.5 becomes 16383.
    for (i in 0 until frames) for (c in 0 until channels) data.putShort((s(i, c) * 32767).toInt().toShort())
    // The header's data size is frames × channels × 2 bytes. For example, 48000 mono frames give
    // 96000 bytes.
    writeBytes(Wav.header(rate, 16, channels, data.capacity().toLong()) + data.array())
}

@RunWith(AndroidJUnit4::class)
class ImportStationsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<LiteApp>()
    private val e get() = app.engine

    // The compose rule's frame clock: with the activity's own, the REC meter's endless animation
    // runs Robolectric's paused clock away.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @After fun settle() = shadowOf(Looper.getMainLooper()).idle() // see StoresTest

    // Runs the main looper in real time until [ok].
    private fun until(what: String, ok: () -> Boolean) {
        // Ten-second limit. A failure reports the engine's message and station status to show
        // where it stalled.
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "no $what: ${e.message} · ${e.stationStatus}" }
            // The real sleep lets background threads run, and idleFor advances Robolectric's
            // paused main-looper clock by the same 20 ms so posted callbacks fire.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * Returns only after the engine has stopped working on the import.
     */
    private fun import(f: File) { e.importFile(Uri.fromFile(f)); until("import") { !e.working } }

    // Two seconds at the core rate, peak 0.5: a hit every quarter second over a quiet tone.
    private fun beat() = wav(tmp.newFile("beat.wav"), LiteEngine.RATE, 2 * LiteEngine.RATE) { i, _ ->
        sin(i * 0.07) * if (i % 6000 < 600) 0.5 else 0.1
    }

    @Test fun importAWavMakesATakeOfItsSound() {
        import(beat())
        assertTrue(e.message, e.message.matches(Regex("TAKE \\d+ imported · tap the chops")))
        assertTrue(e.hasBank)
        assertEquals(2 * LiteEngine.RATE, e.frames)
        // Normalized: the peak 0.5 is lifted to NORMAL.
        for (i in listOf(0, 300, 5000, 40_123)) {
            val src = sin(i * 0.07) * if (i % 6000 < 600) 0.5 else 0.1
            // The expected value is the source scaled by NORMAL / 0.5, so the loudest sample of
            // the file lands at NORMAL.
            assertEquals(src / 0.5 * LiteEngine.NORMAL, e.samples[i].toDouble(), 1e-3)
        }
    }

    @Test fun silentShortAndNonAudioFilesKeepTheBank() {
        import(beat())
        val take = e.takeId
        val bank = e.samples
        val rate = LiteEngine.RATE
        // Each reject is checked against its own message. assertSame checks that the samples array
        // is the very same object, not an equal copy.
        listOf(
            wav(tmp.newFile("silent.wav"), rate, rate) { _, _ -> 0.0 } to "That file is silent. Bank kept.",
            wav(tmp.newFile("short.wav"), rate, rate / 5) { i, _ -> sin(i * 0.1) } to "That file is under 0.3 seconds. Bank kept.",
            tmp.newFile("notes.wav").apply { writeText("not a sound at all, only words in a file") } to
                "That file couldn’t be read. Bank kept.",
        ).forEach { (f, said) ->
            import(f)
            assertEquals(said, e.message)
            assertEquals(take, e.takeId)
            assertSame(bank, e.samples)
        }
    }

    @Test fun anImportThatCantBeSavedIsNotPutOnThePreviousTake() {
        val beat = beat()
        import(beat)
        val first = e.takeId
        val takes = File(app.filesDir, "lite/takes")
        val away = File(app.filesDir, "lite/away")
        // A plain file takes the folder's place so the next import can't be saved.
        check(takes.renameTo(away)); takes.writeText("a file where the folder was")
        import(beat)
        check(takes.delete() && away.renameTo(takes))
        assertEquals("Ready to play. Couldn’t save it.", e.message)
        assertTrue(e.hasBank)
        // A failed save still gives the import its own take id.
        assertNotEquals(first, e.takeId)
        // The edit saves the new take, so the first take's first loop mode on disk must still be
        // 0.
        e.cycleLoop(0) // an edit saves the take that is loaded
        assertEquals(0, TakeStore.load(app, first)!!.second.getJSONArray("loops").getInt(0))
    }

    @Test fun aStationIsAddedSampledBroughtBackAndRemoved() {
        val station = StationServer(wav(tmp.newFile("loop.wav"), 44_100, 44_100, 2) { i, c ->
            sin(2 * PI * (220 + 110 * c) * i / 44_100) * 0.4
        })
        val url = station.start()
        try {
            // An ftp URL is refused, and no station is kept.
            val bad = app.actions.run("station.add", JSONObject().put("url", "ftp://127.0.0.1/x"))
            assertFalse(bad.getBoolean("ok"))
            assertTrue(e.userStations.isEmpty())
            assertTrue(app.actions.run("station.add", JSONObject().put("url", url)).getBoolean("ok"))
            assertEquals(url, e.station)
            until("LIVE") { e.stationStatus == "LIVE" }

            e.record() // REC · RADIO
            assertTrue(e.message, e.recording)
            until("a second") { e.seconds >= 1.0 }
            e.record() // FINISH
            until("the take") { !e.working }
            assertEquals("Saved on this phone · tap the chops", e.message)
            // A finished radio take is normalized to NORMAL, and the station stops.
            assertEquals(LiteEngine.NORMAL, e.samples.maxOf { abs(it) }, 1e-3f)
            assertEquals("STOPPED — PLAY RADIO BRINGS IT BACK", e.stationStatus)
            assertFalse(e.stationOn)

            e.record() // PLAY RADIO
            until("LIVE again") { e.stationStatus == "LIVE" }
            e.removeStation(url)
            assertTrue(e.userStations.isEmpty())
            assertEquals("", e.station)
            assertFalse(e.stationOn)
        } finally {
            station.stop()
        }
    }
}
