/*
 * Parses the movie summary nested in a Radarr queue entry. id and title are read with throwing
 * getters and are required, so if either is missing or malformed the caught exception turns the
 * result into null. year, tmdbId, monitored and hasFile are null when absent.
 */
package ai.zallavel.core.arr

import org.json.JSONObject

data class RadarrQueueMovie(
    val id: Int,
    val title: String,
    val year: Int?,
    val tmdbId: Int?,
    val monitored: Boolean? = null,
    val hasFile: Boolean? = null,
) {
    companion object {
        // Returns null if "id" or "title" is missing or malformed.
        fun fromJson(o: JSONObject): RadarrQueueMovie? = runCatching {
            RadarrQueueMovie(
                id = o.getInt("id"),
                title = o.getString("title"),
                year = o.optIntOrNull("year"),
                tmdbId = o.optIntOrNull("tmdbId"),
                monitored = o.optBoolOrNull("monitored"),
                hasFile = o.optBoolOrNull("hasFile"),
            )
        }.getOrNull()
    }
}
