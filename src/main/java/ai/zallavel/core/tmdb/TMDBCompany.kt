/*
 * Maps a JSON object into a company record, with id and name in non-null fields and logo path and
 * origin country in nullable ones.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBCompany(
    val id: Int,
    val name: String,
    val logoPath: String?,
    val originCountry: String?
) {
    companion object {
        fun parse(json: JSONObject) = TMDBCompany(
            id = json.reqInt("id"),
            name = json.reqStr("name"),
            logoPath = json.optStr("logo_path"),
            originCountry = json.optStr("origin_country")
        )
    }
}
