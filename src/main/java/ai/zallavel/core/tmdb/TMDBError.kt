/*
 * Defines TMDB request errors as a sealed hierarchy, so a when over TMDBError can name each case
 * without an else branch.
 */
package ai.zallavel.core.tmdb

sealed class TMDBError(
    localizedDescription: String,
    cause: kotlin.Throwable? = null,
) : kotlin.Exception(localizedDescription, cause) {

    class MissingApiKey : TMDBError("TMDB API Key is missing.")

    class UrlConstructionFailed :
        TMDBError("Failed to construct a valid URL for the TMDB request.")

    /**
     * The message is detail when given, otherwise the shared UNAVAILABLE text; statusCode stays
     * readable either way.
     */
    class RequestFailed(val statusCode: Int, val detail: String? = null) :
        TMDBError(detail ?: UNAVAILABLE)

    /**
     * Keeps the decoding error as cause while showing only the generic message.
     */
    class DecodingFailed(cause: kotlin.Throwable) : TMDBError(UNAVAILABLE, cause)

    companion object {
        private const val UNAVAILABLE =
            "Search is temporarily unavailable. Please try again in a moment."
    }
}
