/*
 * Updates the sending progress with the done and total counts on the main dispatcher.
 */
package app.norrevik.kit.fm1

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Fm1Send.reportProgress(done: Int, total: Int) = withContext(Dispatchers.Main) {
    updateSending(done, total)
}
