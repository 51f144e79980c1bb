/*
 * Keeps which manual steps are done and which are still fresh in SharedPreferences, mirrored into
 * Compose state lists so readers recompose. complete adds an id to both lists, saves, then sets
 * announce; settle drops it from fresh only. Every save writes both sets together.
 */
package app.norrevik.kit

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Training state: the steps done, plus the "new progress" not yet settled. */
class TrainingStore(
    private val prefs: SharedPreferences,
    val tracks: List<Training.Track>,
) {
    private val done = mutableStateListOf<String>().apply { addAll(prefs.getStringSet(KEY_DONE, emptySet())!!) }
    private val fresh = mutableStateListOf<String>().apply { addAll(prefs.getStringSet(KEY_FRESH, emptySet())!!) }

    /** The step just completed, waiting to be announced. */
    var announce by mutableStateOf<Training.Step?>(null)

    /** Whether the manual is open. */
    var open by mutableStateOf(false)

    fun isDone(id: String) = id in done
    fun isFresh(id: String) = id in fresh
    val doneCount get() = tracks.sumOf { t -> t.steps.count { it.id in done } }
    val total get() = tracks.sumOf { it.steps.size }

    /**
     * Returns without saving for ids already done or found in no track, so the done list never
     * gains a duplicate.
     */
    fun complete(id: String) {
        if (id in done) return
        val step = tracks.flatMap { it.steps }.find { it.id == id } ?: return
        done.add(id); fresh.add(id)
        save()
        announce = step
    }

    /**
     * Writes to prefs only when the id was actually fresh, so repeat calls cost nothing.
     */
    fun settle(id: String) {
        if (fresh.remove(id)) save()
    }

    private fun save() {
        prefs.edit()
            .putStringSet(KEY_DONE, done.toSet())
            .putStringSet(KEY_FRESH, fresh.toSet())
            .apply()
    }

    private companion object {
        const val KEY_DONE = "training.done"
        const val KEY_FRESH = "training.fresh"
    }
}
