/*
 * Holds one entry of a mixed search result read from a JSON object; parse copies each snake_case
 * key into the matching field.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBMultiSearchResult(
    val id: Int,
    val mediaType: String?,
    val title: String?,
    val name: String?,
    val releaseDate: String?,
    val firstAirDate: String?,
    val originalLanguage: String?,
    val voteCount: Int?,
    val posterPath: String?,
    val overview: String?,
) {
    companion object {
        /**
         * Only id uses a req helper; both title/release_date and name/first_air_date are read and
         * left nullable, so either pair may be null.
         */
        fun parse(json: JSONObject): TMDBMultiSearchResult = TMDBMultiSearchResult(
            id = json.reqInt("id"),
            mediaType = json.optStr("media_type"),
            title = json.optStr("title"),
            name = json.optStr("name"),
            releaseDate = json.optStr("release_date"),
            firstAirDate = json.optStr("first_air_date"),
            originalLanguage = json.optStr("original_language"),
            voteCount = json.optInt32("vote_count"),
            posterPath = json.optStr("poster_path"),
            overview = json.optStr("overview"),
        )
    }
}
