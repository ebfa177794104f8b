/*
 * Builds one normalization result from JSON: inputFilename and category are required and throw
 * when absent, while the other fields read as null when missing or JSON null.
 */
package ai.zallavel.core.rename

import org.json.JSONObject

data class AINormalizationResult(
    val inputFilename: String,
    val category: AICategory,
    val canonicalTitle: String?,
    val year: String?,
    val season: Int?,
    val episodeStart: Int?,
    val episodeEnd: Int?,
    val episodeTitle: String?,
) {
    companion object {
        /**
         * An unknown category string such as "TV" makes AICategory.decode throw, so the whole
         * result fails rather than defaulting.
         */
        fun parse(json: JSONObject): AINormalizationResult =
            AINormalizationResult(
                inputFilename = json.getString("inputFilename"),
                category = AICategory.decode(json.getString("category")),
                canonicalTitle = json.optStringOrNull("canonicalTitle"),
                year = json.optStringOrNull("year"),
                season = json.optIntOrNull("season"),
                episodeStart = json.optIntOrNull("episodeStart"),
                episodeEnd = json.optIntOrNull("episodeEnd"),
                episodeTitle = json.optStringOrNull("episodeTitle"),
            )
    }
}
