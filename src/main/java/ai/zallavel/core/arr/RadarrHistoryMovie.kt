/*
 * Builds a movie from JSON; if reading id, tmdbId, title or year throws, runCatching turns it into
 * a null result.
 */
package ai.zallavel.core.arr

import org.json.JSONObject

data class RadarrHistoryMovie(
    val id: Int,
    val tmdbId: Int,
    val title: String,
    val year: Int?,
) {
    companion object {
        fun fromJson(o: JSONObject): RadarrHistoryMovie? = runCatching {
            RadarrHistoryMovie(
                id = o.getInt("id"),
                tmdbId = o.getInt("tmdbId"),
                title = o.getString("title"),
                year = o.optIntOrNull("year"),
            )
        }.getOrNull()
    }
}
