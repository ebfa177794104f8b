package ai.zallavel.core.pipeline

import ai.zallavel.core.tmdb.TMDBMediaKind
import org.json.JSONArray
import org.json.JSONObject

/**
 * The US content rating from the certification endpoint's answer - movie: the first
 * non-blank certification under the US release_dates entry; series: results[US].rating.
 */
object USCertification {

    /** TMDB path for a tmdb identity. */
    fun path(id: Int, kind: TMDBMediaKind): String = when (kind) {
        TMDBMediaKind.MOVIE -> "movie/$id/release_dates"
        TMDBMediaKind.SERIES -> "tv/$id/content_ratings"
    }

    /** The trimmed US rating, or null when TMDB has no non-blank US rating. */
    fun parse(answer: JSONObject, kind: TMDBMediaKind): String? {
        // One US lookup serves both endpoints - their answers share "results", differing
        // only in what the US entry nests.
        val us = answer.opt("results")?.let { it as? JSONArray }
            ?.let { objects(it) }
            ?.find { it.opt("iso_3166_1") == "US" }
        val raw: String? = when (kind) {
            // Blank certifications are skipped, so a later non-blank US release date can supply
            // the rating.
            TMDBMediaKind.MOVIE -> (us?.opt("release_dates") as? JSONArray)
                ?.let { objects(it) }
                ?.mapNotNull { it.opt("certification") as? String }
                ?.find { it.trim(' ').isNotEmpty() }
            TMDBMediaKind.SERIES -> us?.opt("rating") as? String
        }
        // Only spaces are trimmed, so a rating of spaces alone becomes null.
        return raw?.trim(' ')?.takeIf { it.isNotEmpty() }
    }

    /**
     * Non-object elements are dropped rather than failing the parse.
     */
    private fun objects(array: JSONArray): List<JSONObject> =
        (0 until array.length()).mapNotNull { array.opt(it) as? JSONObject }
}
