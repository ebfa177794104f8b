/*
 * Models one certification entry read from JSON: certification and order are read with reqStr and
 * reqInt, while meaning is nullable and read with optStr.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBCertification(
    val certification: String,
    val meaning: String?,
    val order: Int,
) {
    companion object {
        fun parse(json: JSONObject): TMDBCertification = TMDBCertification(
            certification = reqStr(json, "certification"),
            meaning = optStr(json, "meaning"),
            order = reqInt(json, "order"),
        )
    }
}
