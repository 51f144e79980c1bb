// Stand-in for the host's media framework: on a phone MediaExtractor is native; here this Robolectric
// shadow reads PCM WAV from file:, content: and http(s): addresses and offers it as one "audio/raw"
// 16-bit track, which Robolectric's pass-through MediaCodec hands on as the decoded sound.
package app.norrevik.stubs.media

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.UnsupportedAudioFileException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaExtractor::class)
class ShadowWavMediaExtractor {
    private var audio: AudioInputStream? = null
    private var format: MediaFormat? = null
    private var frameSize = 2
    private var selected = false
    private var sample: ByteArray? = null
    private var framesBefore = 0L
    private var ended = false

    @Implementation
    fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
        // Robolectric resets its codecs after every test, so the pass-through decoder gets its room
        // for one sample here, before any decoder is made for this track.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
            ShadowMediaCodec.CodecConfig(BUFFER, BUFFER) { input, output -> output.put(input) })
        val raw = when (uri.scheme) {
            "file" -> FileInputStream(uri.path ?: throw IOException("no path in $uri"))
            "content" -> context.contentResolver.openInputStream(uri) ?: throw IOException("nothing at $uri")
            "http", "https" -> (URL(uri.toString()).openConnection() as HttpURLConnection).run {
                connectTimeout = 5_000
                readTimeout = 5_000
                headers?.forEach { (k, v) -> setRequestProperty(k, v) }
                inputStream
            }
            else -> throw IOException("unsupported address $uri")
        }
        val source = try {
            AudioSystem.getAudioInputStream(BufferedInputStream(raw))
        } catch (e: UnsupportedAudioFileException) {
            raw.close()
            throw IOException("not audio", e)
        }
        val f = source.format
        val pcm16 = AudioFormat(AudioFormat.Encoding.PCM_SIGNED, f.sampleRate, 16, f.channels, f.channels * 2, f.sampleRate, false)
        audio = if (f.matches(pcm16)) source else AudioSystem.getAudioInputStream(pcm16, source)
        frameSize = pcm16.frameSize
        format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, f.sampleRate.toInt(), f.channels).apply {
            setInteger(MediaFormat.KEY_PCM_ENCODING, android.media.AudioFormat.ENCODING_PCM_16BIT)
        }
    }

    @Implementation
    fun getTrackCount(): Int = if (format != null) 1 else 0

    @Implementation
    fun getTrackFormat(index: Int): MediaFormat {
        val f = format
        require(index == 0 && f != null) { "no track $index" }
        return MediaFormat(f)
    }

    @Implementation
    fun selectTrack(index: Int) {
        require(index == 0 && format != null) { "no track $index" }
        selected = true
    }

    @Implementation
    fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val s = (if (selected) current() else null) ?: return -1
        require(s.size <= buffer.capacity() - offset) { "buffer too small for the sample" }
        buffer.put(offset, s)
        buffer.limit(offset + s.size)
        buffer.position(offset)
        return s.size
    }

    @Implementation
    fun getSampleTime(): Long {
        if (!selected || current() == null) return -1
        return framesBefore * 1_000_000L / format!!.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    }

    @Implementation
    fun advance(): Boolean {
        val s = (if (selected) current() else null) ?: return false
        framesBefore += s.size / frameSize
        sample = null
        return current() != null
    }

    @Implementation
    fun release() {
        runCatching { audio?.close() }
        audio = null
        format = null
        sample = null
    }

    // The sample at the read position: up to SAMPLE_FRAMES whole frames, null at the end.
    private fun current(): ByteArray? {
        if (sample == null && !ended) {
            val bytes = audio?.readNBytes(SAMPLE_FRAMES * frameSize) ?: ByteArray(0)
            val whole = bytes.size - bytes.size % frameSize
            if (whole == 0) ended = true else sample = bytes.copyOf(whole)
        }
        return sample
    }

    private companion object {
        const val SAMPLE_FRAMES = 4096
        // Room for a sample of up to eight 16-bit channels.
        const val BUFFER = SAMPLE_FRAMES * 16
    }
}
