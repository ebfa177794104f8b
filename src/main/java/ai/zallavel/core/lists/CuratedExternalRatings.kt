/*
 * Holds optional external-rating thresholds, all minimums except the Roger Ebert maximum, and
 * converts them to and from JSON with snake_case keys. `parse` reads each key through the
 * `doubleOrNull` or `intOrNull` extension.
 */
package ai.zallavel.core.lists

import org.json.JSONObject

data class CuratedExternalRatings(
    val imdbMin: Double? = null,
    val imdbVotesMin: Int? = null,
    val rtMin: Int? = null,
    val metacriticMin: Int? = null,
    val rogerEbertMax: Double? = null,
) {
    /**
     * This is true only when all five fields are null, and in that case `toJson` produces an empty
     * object.
     */
    val isEmpty get() = imdbMin == null && imdbVotesMin == null &&
        rtMin == null && metacriticMin == null && rogerEbertMax == null

    fun toJson() = JSONObject().apply {
        // Null fields are skipped rather than written as JSON null, so a missing key means the
        // threshold is unset.
        imdbMin?.let { put("imdb_min", it) }
        imdbVotesMin?.let { put("imdb_votes_min", it) }
        rtMin?.let { put("rt_min", it) }
        metacriticMin?.let { put("metacritic_min", it) }
        rogerEbertMax?.let { put("rogerebert_max", it) }
    }

    companion object {
        fun parse(o: JSONObject) = CuratedExternalRatings(
            imdbMin = o.doubleOrNull("imdb_min"),
            imdbVotesMin = o.intOrNull("imdb_votes_min"),
            rtMin = o.intOrNull("rt_min"),
            metacriticMin = o.intOrNull("metacritic_min"),
            rogerEbertMax = o.doubleOrNull("rogerebert_max"),
        )
    }
}
