package app.norrevik.kit.fm1

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Sends one prepared load to the FM-1.
 *
 * Device-side steps run on the IO dispatcher, never the main thread.
 * A failure is reported as a [Fm1Send.Phase.Failed] phase instead of being thrown.
 */
internal suspend fun Fm1Send.performSend(slot: Int, track: Int, link: Fm1Link, prepared: Fm1Send.Prepared, total: Int) {
    val outcome = try {
        withContext(Dispatchers.IO) {
            sendOutcome(link, prepared, slot, track, total)
        }
        // Slot and track are zero-based but shown one-based: slot 0, track 2 reads "USR1 → TRACK
        // 3".
        Fm1Send.Phase.Done(
            "USR${slot + 1} \u2192 TRACK ${track + 1}",
        )
    } catch (t: Throwable) {
        // Catching Throwable also catches cancellation, which is then reported as Failed rather
        // than rethrown.
        Fm1Send.Phase.Failed(t.words())
    }
    // Always leave the port clean (even on cancellation), whatever happened.
    withContext(Dispatchers.IO + NonCancellable) { link.cleanup() }
    this.link = null
    sendJob = null
    setPhase(outcome)
    setDeviceName(Fm1Link.present(context))
    if (outcome is Fm1Send.Phase.Done) onSent()
}
