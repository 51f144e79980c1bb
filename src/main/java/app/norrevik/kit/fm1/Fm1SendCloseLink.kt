/*
 * Closes the given link by calling its own close directly.
 */
package app.norrevik.kit.fm1

internal fun closeLink(l: Fm1Link) {
    l.close()
}
