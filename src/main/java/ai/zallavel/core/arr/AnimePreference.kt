/*
 * Defines three anime audio preferences, each tied to the exact string stored for it.
 */
package ai.zallavel.core.arr

/** Anime-entry audio/source preference (see [AnimePreferenceTags]). */
enum class AnimePreference(val raw: String) {
    SUBBED("subbed"),
    DUBBED("dubbed"),
    RAWS("raws");

    companion object {
        /**
         * Matches raw case-sensitively; null or an unknown string yields null.
         */
        fun of(raw: String?): AnimePreference? = entries.firstOrNull { it.raw == raw }
    }
}
