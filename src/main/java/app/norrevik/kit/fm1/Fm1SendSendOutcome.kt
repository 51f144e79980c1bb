/*
 * Opens the link before transferring the prepared slot, and passes callbacks that report progress
 * and switch to the pointing phase.
 */
package app.norrevik.kit.fm1

internal suspend fun Fm1Send.sendOutcome(
    link: Fm1Link,
    prepared: Fm1Send.Prepared,
    slot: Int,
    track: Int,
    total: Int,
) {
    link.open()
    transfer(prepared.slot, slot, track, link,
        { done -> reportProgress(done, total) },
        { showPointing() },
    )
}
