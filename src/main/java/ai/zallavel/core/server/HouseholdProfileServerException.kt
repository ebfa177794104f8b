package ai.zallavel.core.server

/**
 * Errors from [HouseholdProfileServerClient]: non-success HTTP statuses map to
 * [ServerError]; an unreadable seat grant maps to [MalformedSeatGrant].
 */
sealed class HouseholdProfileServerException(message: String) : Exception(message) {
    /**
     * Carries the HTTP status so callers can branch on codes such as 403 or 404.
     */
    class ServerError(val statusCode: Int) :
        HouseholdProfileServerException("Household profile server error (HTTP $statusCode)")
    /**
     * Thrown when a seat-grant reply cannot be read, separate from HTTP failures.
     */
    class MalformedSeatGrant :
        HouseholdProfileServerException("The server's answer for added users had no user count")
}
