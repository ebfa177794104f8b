/*
 * Models one TV episode as read from a JSON object; every field is nullable, and parse fills each
 * one from its snake_case key through the optInt32, optStr and optDbl helpers.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBEpisode(
    val id: Int?,
    val name: String?,
    val airDate: String?,
    val episodeNumber: Int?,
    val seasonNumber: Int?,
    val order: Int?,
    val overview: String?,
    val stillPath: String?,
    val voteAverage: Double?,
    val runtime: Int?,
    val voteCount: Int?,
    val showId: Int?,
) {
    companion object {
        /**
         * Each key is read on its own, so field order does not matter here; for example,
         * still_path maps to stillPath and show_id to showId.
         */
        fun parse(json: JSONObject): TMDBEpisode = TMDBEpisode(
            id = json.optInt32("id"),
            name = json.optStr("name"),
            airDate = json.optStr("air_date"),
            episodeNumber = json.optInt32("episode_number"),
            seasonNumber = json.optInt32("season_number"),
            order = json.optInt32("order"),
            overview = json.optStr("overview"),
            stillPath = json.optStr("still_path"),
            voteAverage = json.optDbl("vote_average"),
            runtime = json.optInt32("runtime"),
            voteCount = json.optInt32("vote_count"),
            showId = json.optInt32("show_id"),
        )
    }
}
