/*
 * Holds one movie record read from a JSON object; parse maps each snake_case key, such as
 * release_date, to its field.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBMovie(
    val id: Int,
    val title: String,
    val originalTitle: String?,
    val releaseDate: String?,
    val voteCount: Int?,
    val posterPath: String?,
    val overview: String?,
    val genreIds: List<Int>?,
    val originalLanguage: String?,
) {
    companion object {
        /**
         * Only id and title are non-null, so only they use the req helpers; genre_ids becomes a
         * list via parseIntList.
         */
        fun parse(json: JSONObject): TMDBMovie = TMDBMovie(
            id = json.reqInt("id"),
            title = json.reqStr("title"),
            originalTitle = json.optStr("original_title"),
            releaseDate = json.optStr("release_date"),
            voteCount = json.optInt32("vote_count"),
            posterPath = json.optStr("poster_path"),
            overview = json.optStr("overview"),
            genreIds = json.parseIntList("genre_ids"),
            originalLanguage = json.optStr("original_language"),
        )
    }
}
