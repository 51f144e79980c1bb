/*
 * Keeps at most MAX_ZONES pads with non-empty mono data and builds from them, or returns null if
 * none remain.
 */
package app.norrevik.kit.fm1

internal fun Fm1Send.prepareResult(
    source: Fm1Send.Source, key: Int, wanted: Int,
): Any? {
    val pads = source.pads().filter { it.mono.isNotEmpty() }.take(Fm1Slot.MAX_ZONES)
    return if (pads.isEmpty()) null else build(pads, source.rate, key, source.name, wanted)
}
