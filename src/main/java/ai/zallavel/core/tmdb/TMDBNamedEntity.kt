/*
 * Pairs a JSON object's id and name; parse reads both with req helpers.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBNamedEntity(val id: Int, val name: String) {
    companion object {
        fun parse(json: JSONObject): TMDBNamedEntity =
            TMDBNamedEntity(id = json.reqInt("id"), name = json.reqStr("name"))
    }
}
