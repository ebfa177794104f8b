/*
 * Lists the two media kinds, each paired with its raw string.
 */
package ai.zallavel.core.tmdb

/** Media kind: movies or series. */
enum class TMDBMediaKind(val rawValue: String) {
    MOVIE("movie"),
    SERIES("series");

    companion object {
        /**
         * The match is exact and case-sensitive, so null, "Movie" or "tv" returns null.
         */
        fun fromRaw(raw: String?): TMDBMediaKind? = entries.firstOrNull { it.rawValue == raw }
    }
}
