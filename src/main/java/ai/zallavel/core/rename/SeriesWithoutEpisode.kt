package ai.zallavel.core.rename

import ai.zallavel.core.tmdb.TMDBMediaKind

/**
 * Refuse to file a series match with no episode number as a movie.
 */
object SeriesWithoutEpisode {
    /**
     * The refusal message to throw, or null when the match may be filed.
     *
     * Only a series match is refused. Season 0 -- an extra, OVA or special -- legitimately carries no episode
     * number.
     */
    fun refusal(
        filename: String,
        matchKind: TMDBMediaKind,
        matchTitle: String,
        season: Int?,
    ): String? {
        if (matchKind != TMDBMediaKind.SERIES) return null
        // Season 0 is checked before building the message, because specials legitimately lack an
        // episode number.
        if (season == 0) return null
        // A null season leaves the season phrase out instead of printing "null".
        val seasonPart = season?.let { " season $it" }.orEmpty()
        return "'$filename' matched the series '$matchTitle'$seasonPart but carries no episode number, so it " +
            "was not filed as a movie. Rename it with its episode number (S01E03) or use Manual Match."
    }
}
