/*
 * Parses a batch reply by reading its required "results" array and parsing each object in order; a
 * missing array or a bad element throws.
 */
package ai.zallavel.core.rename

import org.json.JSONObject

data class AINormalizationBatchResponse(
    val results: List<AINormalizationResult>,
) {
    companion object {
        fun parse(json: JSONObject): AINormalizationBatchResponse =
            AINormalizationBatchResponse(
                results = json.getJSONArray("results").objects().map { AINormalizationResult.parse(it) },
            )
    }
}
