/*
 * Builds an external-ID record from a TMDB JSON object, reading each key through the opt helpers
 * into nullable fields.
 */
package ai.zallavel.core.tmdb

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
         * tvdb_id is read with optInt32 into an Int, while every other ID stays a string.
         */
        fun parse(json: JSONObject) = TMDBExternalIds(
            imdbId = optStr(json, "imdb_id"),
            tvdbId = optInt32(json, "tvdb_id"),
            facebookId = optStr(json, "facebook_id"),
            instagramId = optStr(json, "instagram_id"),
            twitterId = optStr(json, "twitter_id"),
        )
    }
}
