/*
 * Runs RadioStream.decodeFile on WAV files built by the wav helper. It checks that lower rates are
 * interpolated up to the output rate and that stereo is averaged to mono. It also checks that
 * output stops at the file's end or at the frame limit, whichever comes first.
 */
package app.norrevik.kit.audio

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norrevik.choppa.lite.engine.LiteEngine
import app.norrevik.choppa.lite.wav
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RadioStreamTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val rate = LiteEngine.RATE

    @Test fun decodeFileInterpolatesUpToTheCoreRate() {
        val ramp = wav(tmp.newFile("ramp.wav"), rate / 3, 2000) { i, _ -> i / 2000.0 - 0.5 }
        val out = RadioStream.decodeFile(context, Uri.fromFile(ramp), rate, rate)!!
        assertEquals(6000f, out.size.toFloat(), 1f)
        // Output k maps to source position k/3, so linear interpolation of the ramp gives
        // (k/3)/2000 - 0.5 = k/6000 - 0.5.
        for (k in 0 until 5990 step 7) assertEquals(k / 6000f - 0.5f, out[k], 1e-3f)
    }

    @Test fun decodeFileMixesStereoToMonoUntilTheEndOrMaxFrames() {
        val tone = { i: Int, c: Int -> if (c == 0) 0.6 * sin(i * 0.01) else -0.2 }
        val f = Uri.fromFile(wav(tmp.newFile("stereo.wav"), rate * 2, 10_000, 2, tone))
        val out = RadioStream.decodeFile(context, f, rate, rate)!!
        assertEquals(5000, out.size) // the end of the file comes before maxFrames
        // At twice the output rate, output k reads source frame 2k, taken as the mean of its two
        // channels.
        for (k in 0 until 5000 step 13) assertEquals((tone(2 * k, 0) + tone(2 * k, 1)) / 2, out[k].toDouble(), 1e-3)
        assertEquals(1000, RadioStream.decodeFile(context, f, rate, 1000)!!.size)
    }
}
