/*
 * Builds a crew entry from one JSON object: id and name go through the required helpers, while
 * job, department and profile path may be null.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class CrewMember(
    val id: Int,
    val name: String,
    val job: String?,
    val department: String?,
    val profilePath: String?,
) {
    companion object {
        fun parse(json: JSONObject) = CrewMember(
            reqInt(json, "id"),
            reqStr(json, "name"),
            optStr(json, "job"),
            optStr(json, "department"),
            optStr(json, "profile_path"),
        )
    }
}
