/*
 * Models one cast entry parsed from JSON; id and name use the required readers, while character,
 * profile_path and order use the optional ones.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class CastMember(
    val id: Int,
    val name: String,
    val character: String?,
    val profilePath: String?,
    val order: Int?,
) {
    companion object {
        /** Parses one cast member object; id and name are required. */
        fun parse(json: JSONObject): CastMember = CastMember(
            id = json.reqInt("id"), name = json.reqStr("name"),
            character = json.optStr("character"), profilePath = json.optStr("profile_path"),
            order = json.optInt32("order"),
        )
    }
}
