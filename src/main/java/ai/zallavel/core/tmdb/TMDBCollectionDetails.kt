/*
 * Maps a JSON object into a collection record: id and name fill non-null fields, while the text
 * fields and parts list stay nullable.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBCollectionDetails(
    val id: Int,
    val name: String,
    val overview: String?,
    val posterPath: String?,
    val backdropPath: String?,
    val parts: List<CollectionPart>?
) {
    companion object {
        /**
         * Each element of the parts array becomes a CollectionPart through that type's own parse.
         */
        fun parse(json: JSONObject) = TMDBCollectionDetails(
            id = json.reqInt("id"),
            name = json.reqStr("name"),
            overview = json.optStr("overview"),
            posterPath = json.optStr("poster_path"),
            backdropPath = json.optStr("backdrop_path"),
            parts = json.optList("parts") { CollectionPart.parse(it) }
        )
    }
}
