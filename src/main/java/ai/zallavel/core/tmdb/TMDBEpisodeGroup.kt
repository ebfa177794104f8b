/*
 * Models a summary entry for an episode grouping, filled by parse from a JSON object; its id is a
 * string, unlike the integer episode id.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBEpisodeGroup(
    val id: String?,
    val name: String?,
    val type: Int?,
    val episodeCount: Int?,
    val groupCount: Int?,
) {
    companion object {
        fun parse(json: JSONObject): TMDBEpisodeGroup = TMDBEpisodeGroup(
            id = json.optStr("id"),
            name = json.optStr("name"),
            type = json.optInt32("type"),
            episodeCount = json.optInt32("episode_count"),
            groupCount = json.optInt32("group_count"),
        )
    }
}
