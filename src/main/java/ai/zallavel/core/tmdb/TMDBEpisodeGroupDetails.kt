/*
 * Models one episode grouping whose groups array is parsed element by element with
 * TMDBGroupedSeason.parse through optList.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBEpisodeGroupDetails(
    val id: String?,
    val groups: List<TMDBGroupedSeason>?,
) {
    companion object {
        fun parse(json: JSONObject): TMDBEpisodeGroupDetails = TMDBEpisodeGroupDetails(
            id = json.optStr("id"),
            groups = json.optList("groups", TMDBGroupedSeason.Companion::parse),
        )
    }
}
