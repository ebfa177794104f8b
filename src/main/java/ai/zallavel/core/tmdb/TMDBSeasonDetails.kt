/*
 * Builds a TMDBSeasonDetails from one season JSON object, reading each snake_case key through
 * optional helpers so every property is nullable; the episodes array is parsed one element at a
 * time with TMDBEpisode::parse.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBSeasonDetails(
    val id: Int?,
    val name: String?,
    val overview: String?,
    val posterPath: String?,
    val airDate: String?,
    val episodes: List<TMDBEpisode>?,
    val seasonNumber: Int?,
    val episodeCount: Int?,
    val voteAverage: Double?
) {
    companion object {
        /**
         * episode_count is read from its own key and is never derived from the size of the
         * episodes list, so the two values can disagree.
         */
        fun parse(json: JSONObject) = TMDBSeasonDetails(
            id = json.optInt32("id"),
            name = json.optStr("name"),
            overview = json.optStr("overview"),
            posterPath = json.optStr("poster_path"),
            airDate = json.optStr("air_date"),
            episodes = json.optList("episodes", TMDBEpisode::parse),
            seasonNumber = json.optInt32("season_number"),
            episodeCount = json.optInt32("episode_count"),
            voteAverage = json.optDbl("vote_average")
        )
    }
}
