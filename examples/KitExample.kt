// An example of app.norrevik.kit, the calls a kit user would write that Choppa Lite itself doesn't
// make. Not a test: it asserts nothing and prints what the calls computed from the WAV it is
// given. It runs under Robolectric, as the phone does, for a Context, the kit's resources and
// Compose: mvn -q -B test -Pkit -Dwav=FILE (see the README).
package app.norrevik.kit.example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norrevik.choppa.lite.MainActivity
import app.norrevik.kit.Dither
import app.norrevik.kit.LZ
import app.norrevik.kit.LzDiamond
import app.norrevik.kit.LzFader
import app.norrevik.kit.LzNodeTab
import app.norrevik.kit.Training
import app.norrevik.kit.TrainingStore
import app.norrevik.kit.audio.Wav
import app.norrevik.kit.dsp.Butterworth
import app.norrevik.kit.dsp.Fft
import app.norrevik.kit.dsp.Heat
import app.norrevik.kit.dsp.LogBars
import app.norrevik.kit.lzCard
import app.norrevik.kit.lzScreen
import java.io.File
import kotlin.math.log10
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class KitExample {
    // The host: the one activity the manifest declares; the example puts its own content on it.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        val file = File(System.getProperty("wav") ?: return println("no WAV: start with -Dwav=FILE"))
        val layout = Wav.layout(file) ?: return println("${file.path} is no WAV: Wav.layout gave null")
        println("${file.path}: ${layout.sampleRate} Hz, ${layout.bits} bit, ${layout.channels} ch, ${layout.frames} frames")

        // The sound as mono floats: each frame's channels averaged.
        val bytes = file.readBytes()
        val width = layout.bits / 8
        val mono = FloatArray(layout.frames.toInt()) { f ->
            val o = Wav.HEADER_BYTES + f * layout.bytesPerFrame
            (0 until layout.channels).sumOf { Wav.sample(bytes, o + it * width, layout.bits).toDouble() }.toFloat() / layout.channels
        }
        val rate = layout.sampleRate.toFloat()

        // One frame of 4096 samples around the loudest one: spectrum, 16 log bars, heat colours.
        val fft = Fft(4096)
        val loudest = mono.indices.maxByOrNull { kotlin.math.abs(mono[it]) } ?: 0
        val frame = FloatArray(fft.size) { mono.getOrElse(loudest - fft.size / 4 + it) { 0f } }
        val mags = FloatArray(fft.size / 2).also { fft.magnitudes(frame, it) }
        val bars = FloatArray(16)
        val logBars = LogBars(fft.size).apply { compute(mags, rate, bars) }
        println("bars at %.2f s (%.0f..%.0f dB):".format(loudest / rate, logBars.floorDb, logBars.ceilingDb))
        bars.forEachIndexed { i, v -> println("  bar %2d  %.2f  #%06X".format(i + 1, v, Heat.argb(v) and 0xFFFFFF)) }

        // A high-pass at 100 Hz then a low-pass at 2 kHz, both 4th order; the level before and after.
        val high = Butterworth().apply { configure(true, 100f, 4, rate) }
        val low = Butterworth().apply { configure(false, 2000f, 4, rate) }
        val filtered = FloatArray(mono.size) { low.process(high.process(mono[it])) }
        val level = db(filtered)
        println("level %.1f dB, filtered 100 Hz..2 kHz %.1f dB".format(db(mono), level))

        // The filtered sound as a 16-bit WAV (Wav.encode takes interleaved stereo).
        val out = File("target/kit-example.wav")
        val stereo = FloatArray(filtered.size * 2) { filtered[it / 2] }
        val pcm = ByteArray(filtered.size * Wav.frameBytes(16))
        val written = Wav.encode(stereo, 0, filtered.size, 16, pcm)
        out.absoluteFile.parentFile?.mkdirs()
        out.writeBytes(Wav.header(layout.sampleRate, 16, 2, written.toLong()) + pcm)
        println("wrote ${out.path}: ${Wav.layout(out)?.frames} frames")

        // Dither masks: how many of a 32 x 32 mask's pixels each level lights.
        val context: Context = rule.activity
        for (level in listOf(0, 3, 6, 9, Dither.LEVELS)) {
            val px = Dither.mask(context, level, 1).toPixelMap()
            val lit = (0 until px.width).sumOf { x -> (0 until px.height).count { y -> px[x, y].alpha > 0f } }
            println("dither level %2d lights %4d of %d".format(level, lit, px.width * px.height))
        }

        // A small training track: complete two steps, settle one, and read it back from the preferences.
        val track = Training.Track("basics", "BASICS", listOf(
            Training.Step("rec", "RECORD", "Tap REC"), Training.Step("pad", "PLAY", "Tap a pad"),
            Training.Step("send", "SEND", "Send to the FM-1")))
        val prefs = context.getSharedPreferences("kit-example", Context.MODE_PRIVATE)
        val store = TrainingStore(prefs, listOf(track))
        store.complete("rec"); store.complete("pad"); store.settle("rec")
        println("training ${store.doneCount} of ${store.total}, announce ${store.announce?.title}, " +
            "fresh rec ${store.isFresh("rec")} pad ${store.isFresh("pad")}")
        val again = TrainingStore(prefs, listOf(track))
        println("new store: ${again.doneCount} of ${again.total}, done send ${again.isDone("send")}, fresh pad ${again.isFresh("pad")}")

        // The controls on a screen and a card, drawn to a PNG.
        rule.mainClock.autoAdvance = false // LzDiamond spins on every frame, so Compose is never idle
        rule.runOnUiThread { rule.activity.setContent {
            Box(Modifier.fillMaxSize().lzScreen().padding(16.dp)) {
                Column(Modifier.lzCard().padding(12.dp)) {
                    LzNodeTab("KIT", "EXAMPLE") {}
                    LzDiamond(LZ.accent, Modifier.size(34.dp, 48.dp))
                    LzFader("LEVEL", "%.1f DB".format(level), level, -60f..0f, 0f) {}
                }
            }
        } }
        Snapshot.sendApplyNotifications()
        rule.mainClock.advanceTimeBy(500)
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val png = File("target/kit-example.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${png.path} (${bitmap.width}x${bitmap.height})")
    }

    private fun db(x: FloatArray) = 10f * log10(maxOf(x.sumOf { it.toDouble() * it } / maxOf(1, x.size), 1e-12).toFloat())
}
