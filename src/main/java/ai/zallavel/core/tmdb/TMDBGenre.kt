/*
 * Reads a genre's id and name from JSON through the req helpers.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBGenre(val id: Int, val name: String) {
    companion object {
        fun parse(json: JSONObject) = TMDBGenre(id = reqInt(json, "id"), name = reqStr(json, "name"))
    }
}
