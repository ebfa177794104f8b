/*
 * Builds a grouped season from a JSON object into nullable fields, parsing each episode through
 * TMDBEpisode.parse.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBGroupedSeason(
    val name: String?,
    val order: Int?,
    val episodes: List<TMDBEpisode>?
) {
    companion object {
        fun parse(json: JSONObject): TMDBGroupedSeason = TMDBGroupedSeason(
            name = optStr(json, "name"),
            order = optInt32(json, "order"),
            episodes = optList(json, "episodes") { TMDBEpisode.parse(it) }
        )
    }
}
