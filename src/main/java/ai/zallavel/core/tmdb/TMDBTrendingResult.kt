/*
 * Holds one TMDB trending entry, for either a movie or a TV show, built from JSON by parse. Movies
 * fill title and releaseDate, while TV uses name and firstAirDate. The computed properties hide
 * that split.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBTrendingResult(
    val id: Int,
    val mediaType: String,
    val title: String?,
    val name: String?,
    val releaseDate: String?,
    val firstAirDate: String?,
    val voteCount: Int?,
    val posterPath: String?,
    val overview: String?,
    val originalLanguage: String?,
) {
    /**
     * Falls back from title to name to "Unknown", so callers always get a non-null label.
     */
    val displayTitle: String get() = title ?: name ?: "Unknown"
    val year: String? get() = yearPrefix(releaseDate ?: firstAirDate)

    companion object {
        fun parse(json: JSONObject): TMDBTrendingResult = TMDBTrendingResult(
            id = json.reqInt("id"),
            mediaType = json.reqStr("media_type"),
            title = json.optStr("title"),
            name = json.optStr("name"),
            releaseDate = json.optStr("release_date"),
            firstAirDate = json.optStr("first_air_date"),
            voteCount = json.optInt32("vote_count"),
            posterPath = json.optStr("poster_path"),
            overview = json.optStr("overview"),
            originalLanguage = json.optStr("original_language"),
        )
    }
}
