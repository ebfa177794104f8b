/*
 * Models one entry of a list response, built from a JSON object. Its snake_case keys tmdb_id,
 * imdb_id and tvdb_id map to camelCase fields. Every field is nullable, so an absent key stays
 * null.
 */
package ai.zallavel.core.media.mdblist

import ai.zallavel.core.media.SwiftCodable
import org.json.JSONObject

data class MDBListItem(
    val id: Int?,
    val rank: Int?,
    val title: String?,
    val year: Int?,
    val mediatype: String?,
    val tmdbId: Int?,
    val imdbId: String?,
    val tvdbId: Int?
) {
    // Falls back to tmdbId, then rank, then 0 when id is missing.
    val displayId: Int get() = id ?: tmdbId ?: rank ?: 0

    companion object {
        /**
         * Each key is read on its own, so a partial object still produces an item rather than
         * failing.
         */
        fun fromJson(json: JSONObject): MDBListItem = MDBListItem(
            id = SwiftCodable.optInt(json, "id"),
            rank = SwiftCodable.optInt(json, "rank"),
            title = SwiftCodable.optString(json, "title"),
            year = SwiftCodable.optInt(json, "year"),
            mediatype = SwiftCodable.optString(json, "mediatype"),
            tmdbId = SwiftCodable.optInt(json, "tmdb_id"),
            imdbId = SwiftCodable.optString(json, "imdb_id"),
            tvdbId = SwiftCodable.optInt(json, "tvdb_id")
        )
    }
}
