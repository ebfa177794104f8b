/*
 * Wraps a list of videos, parsing each entry under "results" with VideoResult.parse.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class VideosContainer(
    val results: List<VideoResult>
) {
    companion object {
        fun parse(json: JSONObject): VideosContainer = VideosContainer(
            results = json.reqList("results", VideoResult::parse)
        )
    }
}
