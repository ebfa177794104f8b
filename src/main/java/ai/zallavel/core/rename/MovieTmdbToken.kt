package ai.zallavel.core.rename

import java.util.regex.Pattern

/**
 * The `{tmdb-<id>}` token system.
 */
object MovieTmdbToken {
    // A `{tmdb-<id>}` token together with its leading whitespace.
    private val pattern = Pattern.compile("\\s*\\{tmdb-(\\d+)\\}", Pattern.UNICODE_CHARACTER_CLASS)

    /** The placeholder naming templates use for the TMDB id. */
    const val templateToken = "{TMDB ID}"

    /** `"{tmdb-<id>}"`, or "" when there is no id. */
    fun value(forId: Int): String = if (forId > 0) "{tmdb-$forId}" else ""

    /** The id embedded in [name], or null. */
    fun id(name: String): Int? {
        val m = pattern.matcher(name)
        // Only the first token is read; a name holding two tokens yields the first id.
        if (!m.find()) return null
        // Java regex group(1) is String?; non-null whenever find() matched.
        return m.group(1)?.toIntOrNull()
    }

    /** [name] with every id token (and its preceding spaces) removed. */
    fun stripped(name: String): String = pattern.matcher(name).replaceAll("")

    // Scene episode markers: SxxEyy or NxNN.
    private val episodeMarker = Pattern.compile(
        "(?i)\\bS\\d{1,4}E\\d{1,4}\\b|\\b\\d{1,2}x\\d{2,4}\\b",
        Pattern.UNICODE_CASE or Pattern.UNICODE_CHARACTER_CLASS,
    )

    /**
     * The item in [items] whose TMDb id is the one embedded in [named].
     * Names carrying an episode marker match only non-movie items; all other
     * names match only movies. Null when [named] has no id or nothing matches.
     */
    fun <T : RenameWatchlistItem> watchlistItem(named: String, items: List<T>): T? {
        val tmdbId = id(named) ?: return null
        // For example "Show S01E02 {tmdb-42}" and "Show 1x02 {tmdb-42}" are scene names, while
        // "Film {tmdb-42}" is not.
        val scene = episodeMarker.matcher(named).find()
        // Movies and series can share a TMDb id, so the media type check keeps an episode file
        // from matching a movie with the same number.
        return items.firstOrNull { it.tmdbId == tmdbId && (it.mediaType == MediaType.movie) != scene }
    }
}
