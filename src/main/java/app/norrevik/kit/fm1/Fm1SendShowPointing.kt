/*
 * Sets the Pointing phase on the main dispatcher and suspends until that is done.
 */
package app.norrevik.kit.fm1

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Fm1Send.showPointing() = withContext(Dispatchers.Main) { setPointing() }
