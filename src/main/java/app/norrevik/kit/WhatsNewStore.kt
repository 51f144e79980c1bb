package app.norrevik.kit

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** What's-new state: the version seen, plus the release waiting to be shown.
 *  The first run marks the version seen silently (what is already in use isn't announced). */
class WhatsNewStore(
    prefs: SharedPreferences,
    val current: String,
    val releases: List<WhatsNew.Release>,
) {
    var showing by mutableStateOf<WhatsNew.Release?>(null)

    init {
        val seen = prefs.getString(KEY, null)
        // Any version change, including the first run, stores current. Only an update from a
        // stored version shows the matching release, and nothing shows if no release matches.
        if (seen != current) {
            prefs.edit().putString(KEY, current).apply()
            if (seen != null) showing = releases.find { it.version == current }
        }
    }

    /**
     * Shows the first release in the list. An empty list leaves nothing showing.
     */
    fun openLatest() { showing = releases.firstOrNull() }

    private companion object {
        const val KEY = "whatsnew.seen"
    }
}
