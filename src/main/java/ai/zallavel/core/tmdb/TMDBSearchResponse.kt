/*
 * Wraps one search reply page: page counters plus results, each mapped through the caller-given
 * item parser, so one shape serves any result type.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBSearchResponse<T>(
    val results: List<T>?, val page: Int?, val totalPages: Int?
) {
    companion object {
        fun <T> parse(json: JSONObject, item: (JSONObject) -> T) = TMDBSearchResponse(
            results = json.optList("results", item),
            page = json.optInt32("page"),
            totalPages = json.optInt32("total_pages")
        )
    }
}
