/*
 * Holds one video entry, built from a JSON object by reading five string fields.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

/** A trailer/video from the response. */
data class VideoResult(
    val id: String,
    val key: String,
    val name: String,
    val site: String,
    val type: String
) {
    companion object {
        /**
         * Each field uses reqStr, not the optStr used for optional fields.
         */
        fun parse(json: JSONObject): VideoResult = VideoResult(
            id = json.reqStr("id"), key = json.reqStr("key"),
            name = json.reqStr("name"), site = json.reqStr("site"), type = json.reqStr("type")
        )
    }
}
