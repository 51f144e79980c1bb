/*
 * Sets the phase to Pointing, replacing whatever phase was current.
 */
package app.norrevik.kit.fm1

internal fun Fm1Send.setPointing() {
    phase = Fm1Send.Phase.Pointing
}
