/*
 * Builds an immutable record from one JSON object: id is read through reqInt, and the other six
 * fields through optStr or optDbl.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class CollectionPart(
    val id: Int,
    val title: String?,
    val releaseDate: String?,
    val posterPath: String?,
    val overview: String?,
    val mediaType: String?,
    val voteAverage: Double?,
) {
    /**
     * Recomputed from releaseDate on each access, so it is not stored and takes no part in equals,
     * hashCode or copy.
     */
    val year: String? get() = yearPrefix(releaseDate)

    companion object {
        fun parse(json: JSONObject) = CollectionPart(
            reqInt(json, "id"),
            optStr(json, "title"),
            optStr(json, "release_date"),
            optStr(json, "poster_path"),
            optStr(json, "overview"),
            optStr(json, "media_type"),
            optDbl(json, "vote_average"),
        )
    }
}
