package app.norrevik.kit.fm1

import android.media.AudioTrack
import kotlinx.coroutines.delay

/**
 * Treats each sample as one frame: 22050 samples at 44100 Hz waits 560 ms.
 */
internal suspend fun Fm1Send.auditionStop(pcm: ShortArray, rate: Int, gen: Int, track: AudioTrack) {
    // Wait for the clip to play out, plus a short margin, then stop if nothing newer took over.
    delay(pcm.size * 1000L / rate + 60)
    if (generation == gen && player === track) stopAudition()
}
