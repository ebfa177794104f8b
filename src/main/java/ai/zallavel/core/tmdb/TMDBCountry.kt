/*
 * Holds one country record and builds it from a JSON object, reading the country code and English
 * name as required and the native name as optional.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBCountry(
    val iso31661: String,
    val englishName: String,
    val nativeName: String?,
) {

    val id: String
        get() = iso31661

    companion object {
        fun parse(json: JSONObject): TMDBCountry = TMDBCountry(
            iso31661 = json.reqStr("iso_3166_1"),
            englishName = json.reqStr("english_name"),
            nativeName = json.optStr("native_name"),
        )
    }
}
