/*
 * Builds a person search hit from one JSON object, turning each element of the known_for array
 * into an entry through the same parse call, so the whole nested list comes from one pass.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBPersonResult(
    val id: Int, val name: String, val profilePath: String?,
    val knownForDepartment: String?, val knownFor: List<KnownForEntry>?
) {
    data class KnownForEntry(val id: Int?, val title: String?, val name: String?, val mediaType: String?) {
        /**
         * Prefers title, then name; with both null it yields "Unknown", so callers always get a
         * non-null label.
         */
        val displayTitle: String get() = title ?: name ?: "Unknown"
    }

    companion object {
        fun parse(json: JSONObject) = TMDBPersonResult(
            id = json.reqInt("id"),
            name = json.reqStr("name"),
            profilePath = json.optStr("profile_path"),
            knownForDepartment = json.optStr("known_for_department"),
            knownFor = json.optList("known_for") {
                KnownForEntry(it.optInt32("id"), it.optStr("title"), it.optStr("name"), it.optStr("media_type"))
            }
        )
    }
}
