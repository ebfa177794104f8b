/*
 * Suspending AI operations on filenames and titles, declared as an interface so code that depends
 * on it can use another implementation.
 */
package ai.zallavel.core.rename

/**
 * Seam over the AI operations of [OpenAIClient].
 */
interface OpenAIClientProtocol {
    /**
     * Returns the decoded info together with the raw response JSON.
     */
    suspend fun parseWithRawData(filename: String): OpenAIParseOutput
    suspend fun enrichMovieTitle(query: String): String
    /**
     * Nullable result, unlike enrichMovieTitle, so callers must handle null.
     */
    suspend fun expandAcronym(title: String, filename: String): String?
    suspend fun correctTitle(query: String, filename: String, mediaType: String): String?
    suspend fun selectBestMatch(
        filename: String,
        parsedTitle: String,
        candidates: List<String>,
        candidateIDs: List<Int>
    ): TieBreakerResult?

    suspend fun classifyAndNormalize(filenames: List<String>): List<AINormalizationResult>
}
