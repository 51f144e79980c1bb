// Stand-in for an internet radio station, a server that can't be had here: a small HTTP server on
// 127.0.0.1 that streams one WAV file to each listener as one endless WAV stream (sizes unknown, the
// file's sound looped), paced in real time.
package app.norrevik.stubs.media

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.concurrent.thread

class StationServer(private val wav: File) {
    private var server: ServerSocket? = null
    private val listeners = ConcurrentHashMap.newKeySet<Socket>()

    /** Starts serving on a free port; returns the station's address. */
    fun start(): String {
        val source = AudioSystem.getAudioInputStream(wav)
        val f = source.format
        val pcm16 = AudioFormat(AudioFormat.Encoding.PCM_SIGNED, f.sampleRate, 16, f.channels, f.channels * 2, f.sampleRate, false)
        val data = (if (f.matches(pcm16)) source else AudioSystem.getAudioInputStream(pcm16, source)).use { it.readAllBytes() }
        if (data.isEmpty()) throw IOException("no sound in $wav")
        val byteRate = f.sampleRate.toInt() * pcm16.frameSize
        // The RIFF and data sizes read as the largest there is: the stream has no end.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(-1).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(f.channels.toShort()).putInt(f.sampleRate.toInt()).putInt(byteRate)
            .putShort(pcm16.frameSize.toShort()).putShort(16).put("data".toByteArray()).putInt(-1).array()
        val s = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
        server = s
        thread(isDaemon = true, name = "station") {
            while (true) {
                val c = try { s.accept() } catch (_: IOException) { break }
                listeners += c
                thread(isDaemon = true, name = "station-listener") { serve(c, header, data, byteRate, pcm16.frameSize) }
            }
        }
        return "http://127.0.0.1:${s.localPort}/stream.wav"
    }

    fun stop() {
        runCatching { server?.close() }
        listeners.forEach { runCatching { it.close() } }
    }

    private fun serve(c: Socket, header: ByteArray, data: ByteArray, byteRate: Int, frame: Int) {
        try {
            c.use {
                val request = c.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                while (!request.readLine().isNullOrEmpty()) Unit // the request line and its headers
                val out = c.getOutputStream()
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nCache-Control: no-cache\r\n\r\n".toByteArray())
                out.write(header)
                val chunk = (byteRate / 50 / frame * frame).coerceAtLeast(frame) // 20 ms
                val t0 = System.nanoTime()
                var sent = 0L
                var at = 0
                while (true) {
                    val n = minOf(chunk, data.size - at)
                    out.write(data, at, n)
                    sent += n
                    at = (at + n) % data.size
                    // Real time, with up to LEAD sent ahead.
                    val ahead = sent * 1_000_000_000L / byteRate - (System.nanoTime() - t0) - LEAD
                    if (ahead > 0) Thread.sleep(ahead / 1_000_000, (ahead % 1_000_000).toInt())
                }
            }
        } catch (_: IOException) {
            // The listener left, or the station stopped.
        } finally {
            listeners -= c
        }
    }

    private companion object {
        const val LEAD = 200_000_000L
    }
}
