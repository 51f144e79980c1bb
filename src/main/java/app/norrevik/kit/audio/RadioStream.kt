package app.norrevik.kit.audio

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteOrder

/**
 * Streams audio from an entered URL on a background thread and decodes it to mono frames,
 * resampled to [sampleRate] and handed to [sink].
 */
class RadioStream(private val context: Context, private val sampleRate: Int,
                  private val sink: (FloatArray, Int) -> Unit) {

    /**
     * Set only by start and cleared by stop, so it stays blank while no stream has been requested
     * and is not cleared when a stream ends or fails on its own.
     */
    @Volatile var url: String = ""; private set
    /**
     * Takes the values OFF, NO ADDRESS, CONNECTING…, LIVE, ENDED or a FAILED message; after start
     * it is written by the worker thread, which is why it is volatile.
     */
    @Volatile var status: String = "OFF"; private set
    /**
     * Read once per decoded buffer in the loop, so a change takes effect from the next buffer
     * onward.
     */
    @Volatile var gain = 1f
    /**
     * Peak absolute output sample with decay: each buffer sets it to max(peak, previous × 0.85),
     * so a silent stream falls from 1.0 to about 0.44 after five buffers.
     */
    @Volatile var level = 0f; private set
    /**
     * Derived from status on every read, so it turns false as soon as a stream ends, fails or is
     * stopped.
     */
    val live get() = status == "LIVE"

    /**
     * Token identifying the current stream: each start and stop increments it, and a worker thread
     * keeps running and publishes status, level and audio only while this still equals the value
     * it captured.
     */
    @Volatile private var generation = 0

    fun start(address: String) {
        // Calling stop first advances generation, so any previous worker sees a mismatch at its
        // next check and shuts itself down.
        stop()
        // A blank address leaves status as NO ADDRESS and starts no thread.
        if (address.isBlank()) { status = "NO ADDRESS"; return }
        url = address
        status = "CONNECTING…"
        val gen = ++generation
        // The thread is a daemon so an unfinished stream does not keep the process alive.
        Thread({ loop(gen, address) }, "wl-radio").apply { isDaemon = true }.also { it.start() }
    }

    /**
     * Does not wait for the worker: it only invalidates its generation, so the worker finishes its
     * current iteration before releasing the decoder, and its final status is discarded.
     */
    fun stop() { generation++; url = ""; level = 0f; status = "OFF" }

    /**
     * Pulls compressed samples from the extractor into the decoder, converts each decoded PCM
     * buffer to mono at sampleRate, and passes it to sink, with result recording how the stream
     * ended.
     */
    private fun loop(gen: Int, address: String) {
        var extractor: MediaExtractor? = null
        var codec: MediaCodec? = null
        var result = "OFF"
        try {
            val ex = MediaExtractor()
            extractor = ex
            // This can block on the network; generation may change meanwhile, which is why the
            // LIVE status below is guarded.
            ex.setDataSource(context, Uri.parse(address), null)
            // Uses the first track whose MIME type starts with audio/; if there is none the
            // exception turns into a FAILED status.
            val track = (0 until ex.trackCount).firstOrNull {
                ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalArgumentException("no audio in it")
            ex.selectTrack(track)
            val fmt = ex.getTrackFormat(track)
            val dec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
            codec = dec
            dec.configure(fmt, null, null, 0)
            dec.start()

            // Starting values from the container; the decoder may report a different output rate
            // or channel count via INFO_OUTPUT_FORMAT_CHANGED, which replaces them.
            var inRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var inCh = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val info = MediaCodec.BufferInfo()
            // Both buffers only grow, when a decoded buffer or resampled block exceeds their size,
            // and are reused across iterations.
            var pcm = ShortArray(8192)
            var out = FloatArray(4096)
            // Fractional source position of the next output frame, relative to the start of the
            // next decoded buffer; after each buffer it lies in (-pitch, 0].
            var phase = 0.0
            var sourcePos = 0L
            // Start time for pacing, taken once the decoder is running.
            val t0 = System.nanoTime()
            var inputDone = false
            if (generation == gen) status = "LIVE"

            while (generation == gen) {
                if (!inputDone) {
                    val i = dec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val buf = dec.getInputBuffer(i)!!
                        val n = ex.readSampleData(buf, 0)
                        if (n < 0) { dec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                        else { dec.queueInputBuffer(i, 0, n, ex.sampleTime, 0); ex.advance() }
                    }
                }
                val o = dec.dequeueOutputBuffer(info, 10_000)
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    inRate = dec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    inCh = dec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (o >= 0) {
                    // Decoded bytes are read as little-endian 16-bit samples; n is capped by
                    // info.size so bytes beyond the valid region are ignored.
                    val sb = dec.getOutputBuffer(o)!!.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    val n = minOf(sb.remaining(), info.size / 2)
                    if (n > pcm.size) pcm = ShortArray(n)
                    sb.get(pcm, 0, n)
                    // Released right after copying into pcm, so the decoder can reuse it while
                    // resampling runs on the copy.
                    dec.releaseOutputBuffer(o, false)
                    val isEnd = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0

                    // Resample to sampleRate with linear interpolation, mixing channels down to mono.
                    val srcFrames = n / inCh
                    if (srcFrames > 0) {
                        val pitch = inRate.toDouble() / sampleRate
                        // Example: inRate 44100, sampleRate 48000 gives pitch 0.91875; 1024 source
                        // frames with phase 0 yield needed 1114, and phase becomes 1114 × 0.91875
                        // − 1024 = −0.5125.
                        val needed = ((srcFrames - phase) / pitch).toInt().coerceAtLeast(0)
                        if (needed > out.size) out = FloatArray(needed)
                        val g = gain
                        var peak = 0f
                        for (k in 0 until needed) {
                            val pos = phase + k * pitch
                            val i0 = pos.toInt().coerceIn(0, srcFrames - 1)
                            val i1 = (i0 + 1).coerceAtMost(srcFrames - 1)
                            val fr = (pos - i0).toFloat()
                            var a = 0f
                            var b = 0f
                            for (c in 0 until inCh) {
                                a += pcm[i0 * inCh + c]
                                b += pcm[i1 * inCh + c]
                            }
                            // Channels are summed, then divided by channel count and 32768, so
                            // full-scale input maps to about ±1 before gain; nothing clamps it, so
                            // gain above 1 can exceed that range.
                            val s = (a + (b - a) * fr) / (inCh * 32768f) * g
                            out[k] = s
                            if (kotlin.math.abs(s) > peak) peak = kotlin.math.abs(s)
                        }
                        phase = phase + needed * pitch - srcFrames
                        level = maxOf(peak, level * 0.85f)
                        // sink runs on the worker thread and receives the reused out array, so it
                        // must use or copy the first needed values before returning.
                        if (generation == gen) sink(out, needed)

                        // Pace to real time so it never buffers away minutes at once.
                        sourcePos += needed
                        // Example: after 48000 frames at 48000 Hz, played is one second; if only
                        // 0.7 s has elapsed, ahead is 300 ms and the thread sleeps 200 ms, leaving
                        // 100 ms of lead.
                        val played = 1_000_000_000L * sourcePos / sampleRate
                        val ahead = played - (System.nanoTime() - t0)
                        if (ahead > 150_000_000L) Thread.sleep((ahead - 100_000_000L) / 1_000_000)
                    }
                    // The end-of-stream flag is checked after this buffer's samples have been
                    // delivered, so the final audio is not lost.
                    if (isEnd) { result = "ENDED"; break }
                }
            }
        } catch (t: Throwable) {
            // A stop request never reaches here, so result stays OFF; messages are cut to 60
            // characters.
            result = "FAILED — ${ (t.message ?: t.javaClass.simpleName).take(60) }"
        } finally {
            // Each cleanup step is wrapped separately so a failing stop still lets both releases
            // run.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor?.release() }
            // A stale thread must not overwrite a newer stream's status.
            if (generation == gen) { status = result; level = 0f }
        }
    }

    companion object {
        /**
         * Decodes up to [maxFrames] mono frames from [uri] at [sampleRate]. Returns null when there is
         * no audio track or decoding fails.
         */
        fun decodeFile(context: Context, uri: Uri, sampleRate: Int, maxFrames: Int): FloatArray? {
            // Uses the same extraction and resampling steps as the streaming loop, but without
            // pacing or gain, filling a preallocated array synchronously on the caller's thread.
            var extractor: MediaExtractor? = null
            var codec: MediaCodec? = null
            return try {
                val ex = MediaExtractor()
                extractor = ex
                ex.setDataSource(context, uri, null)
                val track = (0 until ex.trackCount).firstOrNull {
                    ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                } ?: return null
                ex.selectTrack(track)
                val fmt = ex.getTrackFormat(track)
                val dec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
                codec = dec
                dec.configure(fmt, null, null, 0)
                dec.start()

                var inRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                var inCh = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                val info = MediaCodec.BufferInfo()
                // A negative maxFrames throws here and the catch turns it into null.
                val samples = FloatArray(maxFrames)
                var n = 0
                var pcm = ShortArray(8192)
                var inputDone = false
                var decimPos = 0.0
                // Counts consecutive output polls, each waiting up to 10 ms, that return no
                // buffer; 500 in a row ends decoding with whatever was collected. A format change
                // neither resets nor increments it.
                var stuck = 0
                while (n < maxFrames && stuck < 500) {
                    if (!inputDone) {
                        val i = dec.dequeueInputBuffer(10_000)
                        if (i >= 0) {
                            val buf = dec.getInputBuffer(i)!!
                            val r = ex.readSampleData(buf, 0)
                            if (r < 0) { dec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                            else { dec.queueInputBuffer(i, 0, r, ex.sampleTime, 0); ex.advance() }
                        }
                    }
                    val o = dec.dequeueOutputBuffer(info, 10_000)
                    when {
                        o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            inRate = dec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            inCh = dec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        }
                        o >= 0 -> {
                            stuck = 0
                            val sb = dec.getOutputBuffer(o)!!.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                            val m = minOf(sb.remaining(), info.size / 2)
                            if (m > pcm.size) pcm = ShortArray(m)
                            sb.get(pcm, 0, m)
                            dec.releaseOutputBuffer(o, false)
                            val srcFrames = m / inCh
                            if (srcFrames > 0) {
                                // Resample to sampleRate with linear interpolation, mixing channels down to mono.
                                val pitch = inRate.toDouble() / sampleRate
                                val needed = ((srcFrames - decimPos) / pitch).toInt().coerceAtLeast(0)
                                var k = 0
                                // Stops as soon as maxFrames is reached, even partway through a
                                // buffer.
                                while (k < needed && n < maxFrames) {
                                    val pos = decimPos + k * pitch
                                    val i0 = pos.toInt().coerceIn(0, srcFrames - 1)
                                    val i1 = (i0 + 1).coerceAtMost(srcFrames - 1)
                                    val f = (pos - i0).toFloat()
                                    var v = 0f
                                    var w = 0f
                                    for (c in 0 until inCh) {
                                        v += pcm[i0 * inCh + c]
                                        w += pcm[i1 * inCh + c]
                                    }
                                    val s = (v + (w - v) * f) / (inCh * 32768f)
                                    // Clamped here, unlike the streaming path.
                                    samples[n++] = s.coerceIn(-1f, 1f)
                                    k++
                                }
                                decimPos = decimPos + needed * pitch - srcFrames
                            }
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                        }
                        else -> stuck++
                    }
                }
                // Trimmed to the frames actually produced, which can be an empty array if the
                // decoder stalled or the stream was empty.
                samples.copyOf(n)
            } catch (_: Throwable) {
                // Any failure, including a bad URI or unsupported codec, yields null.
                null
            } finally {
                runCatching { codec?.stop() }
                runCatching { codec?.release() }
                runCatching { extractor?.release() }
            }
        }
    }
}
