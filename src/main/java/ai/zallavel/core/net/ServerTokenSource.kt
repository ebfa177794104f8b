package ai.zallavel.core.net

/** Supplies a proxy request's authorization header. */
interface ServerTokenSource {
    /** The header value to send, or null when there is none. */
    suspend fun authorizationHeader(): String?

    /**
     * Called with [rejectedAuthorization], the header the server rejected.
     * Returns the header to retry with, or null when there is none.
     */
    suspend fun renewAfterRejection(rejectedAuthorization: String?): String?
}
