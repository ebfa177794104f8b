/*
 * Reads four optional numeric values from one JSON object through optDbl, one per key.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

/**
 * Third-party ratings
 * (`{imdb, imdb_votes, rotten_tomatoes, metacritic}` — any may be absent).
 */
data class ExternalRatings(
    val imdb: Double?,
    val imdbVotes: Double?,
    val rottenTomatoes: Double?,
    val metacritic: Double?,
) {
    /**
     * imdbVotes is left out, so a vote count with no imdb, rotten_tomatoes or metacritic score
     * still counts as empty.
     */
    val isEmpty: Boolean get() =
        imdb == null && rottenTomatoes == null && metacritic == null

    companion object {
        fun parse(json: JSONObject) = ExternalRatings(
            optDbl(json, "imdb"),
            optDbl(json, "imdb_votes"),
            optDbl(json, "rotten_tomatoes"),
            optDbl(json, "metacritic"),
        )
    }
}
