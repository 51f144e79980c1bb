package app.norrevik.kit

/** Novedades in-app por versión. */
object WhatsNew {
    /**
     * Each kind's tag matches its name.
     */
    enum class Kind(val tag: String) { NEW("NEW"), BETTER("BETTER"), FIXED("FIXED") }
    class Item(val kind: Kind, val line: String)
    class Release(
        val version: String,
        val date: String,
        val headline: String,
        val items: List<Item>,
        val video: String? = null,
    )
}
