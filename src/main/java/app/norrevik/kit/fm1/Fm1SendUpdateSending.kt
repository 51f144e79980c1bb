/*
 * Replaces the progress counts only while already Sending, so other phases stay untouched.
 */
package app.norrevik.kit.fm1

internal fun Fm1Send.updateSending(done: Int, total: Int) {
    if (phase is Fm1Send.Phase.Sending) phase = Fm1Send.Phase.Sending(done, total)
}
