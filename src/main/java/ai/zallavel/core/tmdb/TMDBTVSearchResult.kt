/*
 * Builds a TMDBTVSearchResult from one JSON search hit: id and name go through req helpers into
 * non-null properties, while the remaining keys use optional helpers and stay nullable.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBTVSearchResult(
    val id: Int,
    val name: String,
    val firstAirDate: String?,
    val originalLanguage: String?,
    val voteCount: Int?,
    val originCountry: List<String>?,
    val posterPath: String?,
    val overview: String?,
    val genreIds: List<Int>?
) {
    companion object {
        /**
         * genre_ids is read with parseIntList rather than an opt helper, and origin_country
         * becomes a list of strings through optStrList.
         */
        fun parse(json: JSONObject) = TMDBTVSearchResult(
            id = json.reqInt("id"),
            name = json.reqStr("name"),
            firstAirDate = json.optStr("first_air_date"),
            originalLanguage = json.optStr("original_language"),
            voteCount = json.optInt32("vote_count"),
            originCountry = json.optStrList("origin_country"),
            posterPath = json.optStr("poster_path"),
            overview = json.optStr("overview"),
            genreIds = json.parseIntList("genre_ids")
        )
    }
}
