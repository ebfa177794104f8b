/*
 * Models one alternative-title entry built from a JSON object; the companion's parse maps the keys
 * iso_3166_1, title and type onto nullable fields.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class AlternativeTitle(
    val iso31661: String?,
    val title: String?,
    val type: String?,
) {
    companion object {
        /** Parses one alternative-title object; every field optional. */
        fun parse(json: JSONObject): AlternativeTitle = AlternativeTitle(
            iso31661 = json.optStr("iso_3166_1"),
            title = json.optStr("title"),
            type = json.optStr("type"),
        )
    }
}
