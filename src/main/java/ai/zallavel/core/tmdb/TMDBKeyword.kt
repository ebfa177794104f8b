/*
 * Holds a keyword decoded from a JSON object whose id and name are both required.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

/** TMDB keyword (id + name). */
data class TMDBKeyword(
    val id: Int,
    val name: String,
) {
    companion object {
        fun parse(json: JSONObject): TMDBKeyword = TMDBKeyword(json.reqInt("id"), json.reqStr("name"))
    }
}
