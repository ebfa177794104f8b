/*
 * Holds the external IDs linked to one title, parsed from JSON by fromJson.
 */
package ai.zallavel.core.arr

import org.json.JSONObject

data class TMDBExternalIds(
    val imdbId: String?,
    val tvdbId: Int?,
    val facebookId: String?,
    val instagramId: String?,
    val twitterId: String?,
) {
    companion object {
        /**
         * Each field tries its snake_case key first and falls back to the camelCase key only when
         * that lookup yields null. tvdbId is the only numeric field.
         */
        fun fromJson(o: JSONObject): TMDBExternalIds = TMDBExternalIds(
            imdbId = o.optStringOrNull("imdb_id") ?: o.optStringOrNull("imdbId"),
            tvdbId = o.optIntOrNull("tvdb_id") ?: o.optIntOrNull("tvdbId"),
            facebookId = o.optStringOrNull("facebook_id") ?: o.optStringOrNull("facebookId"),
            instagramId = o.optStringOrNull("instagram_id") ?: o.optStringOrNull("instagramId"),
            twitterId = o.optStringOrNull("twitter_id") ?: o.optStringOrNull("twitterId"),
        )
    }
}
