package ai.zallavel.core.tmdb

import org.json.JSONObject

/**
 * Response wrapper for logo images.
 */
data class ImagesResponse(
    val logos: List<TMDBImage>
) {
    /**
     * Get the best non-vector logo image, preferring English with highest rating.
     */
    val preferred: TMDBImage? get() {
        // Vector logos are always dropped, so a response holding only vector logos yields null.
        val filtered = logos.filter { !it.isVector }

        // First try English with highest rating
        return filtered.filter { it.iso6391 == "en" }
            .maxByOrNull { it.voteAverage ?: 0.0 }
            ?: filtered.maxByOrNull { it.voteAverage ?: 0.0 }
    }

    /**
     * A missing "logos" array becomes an empty list, so logos is never null; a logo without
     * "file_path" makes the whole parse fail.
     */
    companion object {
        fun parse(json: JSONObject) = ImagesResponse(
            logos = json.optList("logos") { logo ->
                TMDBImage(
                    filePath = logo.reqStr("file_path"),
                    iso6391 = logo.optStr("iso_639_1"),
                    voteAverage = logo.optDbl("vote_average"),
                )
            } ?: emptyList(),
        )
    }
}
