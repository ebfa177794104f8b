/*
 * Builds a person's combined credits from JSON, with cast entries that may be movies or TV. parse
 * requires "id" at the top level and in each entry, and reads every other field as optional.
 * Unlike the logo list, cast is not defaulted to an empty list, so it may stay null. Entries fall
 * back from movie fields to TV fields for their title and year.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

/**
 * Combined movie and TV credits of a person.
 */
data class PersonCombinedCredits(
    val id: Int,
    val cast: List<CombinedCreditEntry>?
) {
    data class CombinedCreditEntry(
        val id: Int,
        val title: String?,
        val name: String?,
        val mediaType: String?,
        val posterPath: String?,
        val releaseDate: String?,
        val firstAirDate: String?,
        val character: String?,
        val voteAverage: Double?,
        val voteCount: Int?
    ) {
        fun getDisplayTitle(): String =
            title ?: name ?: "Unknown"

        /**
         * releaseDate is used unless it is null, and only then firstAirDate, so an empty
         * releaseDate is passed to yearPrefix as it is.
         */
        fun getYear(): String? =
            yearPrefix(releaseDate ?: firstAirDate)

        /**
         * The match is exact and case-sensitive, so a null mediaType or "tv" gives false.
         */
        fun isMovie(): Boolean = mediaType == "movie"
    }

    companion object {
        fun parse(json: JSONObject) = PersonCombinedCredits(
            id = json.reqInt("id"),
            cast = json.optList("cast") { entry ->
                CombinedCreditEntry(
                    id = entry.reqInt("id"),
                    title = entry.optStr("title"),
                    name = entry.optStr("name"),
                    mediaType = entry.optStr("media_type"),
                    posterPath = entry.optStr("poster_path"),
                    releaseDate = entry.optStr("release_date"),
                    firstAirDate = entry.optStr("first_air_date"),
                    character = entry.optStr("character"),
                    voteAverage = entry.optDbl("vote_average"),
                    voteCount = entry.optInt32("vote_count"),
                )
            },
        )
    }
}
