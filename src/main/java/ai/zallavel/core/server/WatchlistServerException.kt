package ai.zallavel.core.server

/**
 * A watchlist server answered with an error status. Carries the HTTP
 * code so callers can phrase status-specific messages.
 */
class WatchlistServerException(val statusCode: Int) :
    Exception("Watchlist server error (HTTP $statusCode)") {
    /** True when the server answered with HTTP 403. */
    val isForbidden: Boolean get() = statusCode == HTTP_FORBIDDEN

    /**
     * Private because callers test for 403 through isForbidden, never by comparing statusCode to
     * this constant themselves.
     */
    private companion object {
        const val HTTP_FORBIDDEN = 403
    }
}
