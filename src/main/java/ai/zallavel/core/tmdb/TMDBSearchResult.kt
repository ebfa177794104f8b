package ai.zallavel.core.tmdb

import java.time.Instant
import org.json.JSONObject

/**
 * One search result the user can pick for a file's match.
 *
 * @property id TMDB's id for the movie or series.
 * @property title The title as TMDB knows it, not the name on disk.
 * @property year The display year, or null when there is none.
 * @property posterPath Poster path, or null when there is no art.
 * @property backdropPath Backdrop path, or null.
 * @property overview The plot, or null.
 * @property voteCount TMDB's vote count.
 * @property kind Movie or series; part of the row key.
 * @property originalLanguage Original language, or null when missing.
 * @property releaseDate Full ISO release date, or null when missing.
 * @property certification Content rating, or null when missing.
 */
data class TMDBSearchResult(
    val id: Int,
    val title: String,
    val year: String?,
    val posterPath: String?,
    val backdropPath: String? = null,
    val overview: String?,
    val voteCount: Int,
    val kind: TMDBMediaKind,
    val originalLanguage: String? = null,
    val releaseDate: String? = null,
    val certification: String? = null,
) {
    /** Key combining kind and id, unique across movies and series. */
    val rowKey: String get() = "${kind.rawValue}-$id"

    /** This row with a different year and everything else unchanged. */
    fun replacingYear(newYear: String?): TMDBSearchResult = copy(year = newYear)

    /**
     * True when there is no release date, the date can't be parsed, or the
     * date is still in the future.
     */
    val isUnreleased: Boolean
        get() {
            if (releaseDate.isNullOrEmpty()) return true
            // An unparseable date counts as unreleased rather than released.
            val date = CalendarDay.utcDate(releaseDate) ?: return true
            return date.isAfter(Instant.now())
        }

    /** The kind as TMDB's media_type string: "movie" or "tv". */
    val mediaType: String get() = if (kind == TMDBMediaKind.MOVIE) "movie" else "tv"

    /** The icon name for the kind: "film" or "tv". */
    val mediaIcon: String get() = if (kind == TMDBMediaKind.MOVIE) "film" else "tv"

    /** Writes the row as JSON; null fields are left out. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("title", title)
        // Absent keys, not JSON nulls, stand for missing values in the stored form.
        year?.let { put("year", it) }
        posterPath?.let { put("posterPath", it) }
        backdropPath?.let { put("backdropPath", it) }
        overview?.let { put("overview", it) }
        put("voteCount", voteCount)
        put("kind", kind.rawValue)
        originalLanguage?.let { put("originalLanguage", it) }
        releaseDate?.let { put("releaseDate", it) }
        certification?.let { put("certification", it) }
    }

    companion object {
        private const val FIRST_FILM_YEAR = 1888
        private const val LAST_PLAUSIBLE_YEAR = 2200

        /**
         * This only strips a four-digit group at the very end of the string. For example, "Dune
         * (2021) Part Two" keeps its year.
         */
        private val TRAILING_YEAR = Regex("""\s*\(\d{4}\)\s*$""")

        /**
         * Name year from the filename when it is a plausible year earlier
         * than the TMDB year; otherwise the TMDB year.
         */
        fun namingYear(tmdbYear: String?, releaseNameYear: Int?): String? {
            if (releaseNameYear == null) return tmdbYear
            // The bounds are inclusive, so 1888 and 2200 are accepted, while a filename number
            // such as 2400 falls back to the TMDB year.
            if (releaseNameYear !in FIRST_FILM_YEAR..LAST_PLAUSIBLE_YEAR) return tmdbYear
            // A TMDB year that is null or not a number is returned unchanged, so the filename year
            // is only used when there is a numeric year to compare it with. For example, TMDB
            // "2001" with filename year 1999 gives "1999", but with 2003 it gives "2001".
            val tmdb = tmdbYear?.toIntOrNull() ?: return tmdbYear
            return if (releaseNameYear < tmdb) releaseNameYear.toString() else tmdbYear
        }

        /** Reads a row back from the JSON written by [toJson]. */
        fun fromJson(json: JSONObject): TMDBSearchResult = TMDBSearchResult(
            id = json.reqInt("id"),
            title = json.reqStr("title"),
            year = json.optStr("year"),
            posterPath = json.optStr("posterPath"),
            backdropPath = json.optStr("backdropPath"),
            overview = json.optStr("overview"),
            voteCount = json.reqInt("voteCount"),
            kind = TMDBMediaKind.fromRaw(json.optStr("kind"))
                ?: throw TMDBDecodeException("Key 'kind' not a media kind"),
            originalLanguage = json.optStr("originalLanguage"),
            releaseDate = json.optStr("releaseDate"),
            certification = json.optStr("certification"),
        )

        /**
         * The candidate a file most likely means, or null for an empty list:
         * same year and title first, then same year, then same title, then
         * the first result.
         */
        fun bestMatch(results: List<TMDBSearchResult>, title: String, year: Int?): TMDBSearchResult? {
            if (results.isEmpty()) return null
            // The wanted title is normalized once here rather than for each comparison.
            val wanted = normalizedTitle(title)
            // Only consult the year when the filename gave one.
            if (year != null) {
                // Rows whose year is null or not numeric never count as same-year matches.
                val sameYear = results.filter { it.year?.toIntOrNull() == year }
                sameYear.firstOrNull { normalizedTitle(it.title) == wanted }?.let { return it }
                // A same-year row with a different title wins over a title match from another
                // year, so the filename year outranks the title.
                sameYear.firstOrNull()?.let { return it }
            }
            // For a non-empty list this never returns null, and ties always go to the earliest
            // row, so the order of the results decides.
            return results.firstOrNull { normalizedTitle(it.title) == wanted } ?: results.first()
        }

        /**
         * Shape both titles compare in: diacritics folded (TMDB names "Amelie",
         * the filename "Amélie"), lowercased, and a trailing year group such as
         * "Dune (2021)" stripped. Punctuation either side vanishes, so
         * "Blade Runner 2049" matches "Blade Runner: 2049".
         */
        internal fun normalizedTitle(value: String): String =
            TMDBText.foldDiacritics(value).lowercase()
                .replace(TRAILING_YEAR, "")
                .map { if (it.isLetterOrDigit()) it else ' ' }
                .joinToString("")
                .split(' ').filter { it.isNotEmpty() }
                .joinToString(" ")
    }
}
