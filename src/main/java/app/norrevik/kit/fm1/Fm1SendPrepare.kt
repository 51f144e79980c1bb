/*
 * Builds the prepared result on the default dispatcher, then stores it as Empty, Ready or TooLong,
 * and runs the follow-up callback only when the result is Ready.
 */
package app.norrevik.kit.fm1

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Fm1Send.prepare(
    gen: Int,
    then: (() -> Unit)?,
    source: Fm1Send.Source,
    key: Int,
    wanted: Int,
) {
    val built = withContext(Dispatchers.Default) {
        prepareResult(source, key, wanted)
    }
    // Drops a stale build if the generation moved on or a send is busy.
    if (gen != generation || phase.busy) return
    when (built) {
        null -> {
            prepared = null
            phase = Fm1Send.Phase.Empty
        }

        is Fm1Send.Prepared -> {
            prepared = built
            phase = Fm1Send.Phase.Ready
            then?.invoke()
        }

        else -> {
            prepared = null
            phase = Fm1Send.Phase.TooLong(built as Double)
        }
    }
}
