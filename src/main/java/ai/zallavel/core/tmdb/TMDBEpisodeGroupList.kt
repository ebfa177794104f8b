/*
 * Wraps a response's results array as TMDBEpisodeGroup entries, each built by
 * TMDBEpisodeGroup.parse.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBEpisodeGroupList(val results: List<TMDBEpisodeGroup>?) {
    companion object {
        fun parse(json: JSONObject): TMDBEpisodeGroupList = TMDBEpisodeGroupList(
            results = json.optList("results", TMDBEpisodeGroup.Companion::parse),
        )
    }
}
