package app.norrevik.choppa.lite

import android.Manifest
import android.os.Looper
import app.norrevik.kit.audio.Wav
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf

/** Test helpers: sounds for the device stand-in's microphone, and takes recorded through the engine. */
object Takes {
    const val RATE = 48_000
    val mic = File(System.getenv("CHOPPA_MIC"))
    val speaker = File(System.getenv("CHOPPA_SPEAKER"))

    /** [seconds] of silence at RATE with a decaying 440 Hz hit starting at each of [at] seconds. */
    fun hits(seconds: Double, vararg at: Double) = FloatArray((seconds * RATE).toInt()).also { pcm ->
        for (s in at) for (i in 0 until RATE / 5) {
            val t = i.toDouble() / RATE
            pcm[(s * RATE).toInt() + i] += (0.8 * sin(2 * PI * 440 * t) * exp(-t / 0.04)).toFloat()
        }
    }

    /** Writes [pcm] (RATE, mono) to [file] as 16-bit WAV. */
    fun wav(pcm: FloatArray, file: File = mic) {
        val data = ByteArray(pcm.size * 2)
        for (i in pcm.indices) {
            val v = (pcm[i].coerceIn(-1f, 1f) * 32_767).toInt()
            data[2 * i] = v.toByte(); data[2 * i + 1] = (v shr 8).toByte()
        }
        file.writeBytes(Wav.header(RATE, 16, 1, data.size.toLong()) + data)
    }

    /** [ms] of real time pass while the main looper runs in step with it. */
    fun pass(ms: Long) {
        for (t in 0 until ms step 20) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    /** Passes time until [done] holds or [ms] have gone; gives done(). */
    fun until(ms: Long = 5_000, done: () -> Boolean): Boolean {
        var left = ms
        while (!done() && left > 0) { pass(20); left -= 20 }
        return done()
    }

    /** Records a take of [pcm] as a person would: REC, [ms] of capture, REC (FINISH), chopped. Gives the message. */
    fun record(app: LiteApp, pcm: FloatArray, ms: Long): String {
        val e = app.engine
        wav(pcm)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        e.record()
        check(until { e.recording }) { e.message }
        pass(ms)
        if (e.recording) e.record()
        until(15_000) { !e.recording && !e.working }
        return e.message
    }
}
