/*
 * Holds alternative titles parsed from the JSON "results" key, with each element passed through
 * AlternativeTitle.parse by optList.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBAlternativeTitles(
    val results: List<AlternativeTitle>?,
) {
    companion object {
        fun parse(json: JSONObject): TMDBAlternativeTitles = TMDBAlternativeTitles(
            results = optList(json, "results", AlternativeTitle::parse),
        )
    }
}
