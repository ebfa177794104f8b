package ai.zallavel.core.server

/**
 * Sealed, so a when over these subclasses can be exhaustive; every subclass carries a user-facing
 * message.
 */
sealed class DeviceLinkException(
    message: String?,
    cause: Throwable? = null
) : Exception(message, cause) {
    /** Code not found or expired. */
    class CodeNotFound : DeviceLinkException("Code not found or expired. Ask for a new code.")

    /** Code has already been redeemed. */
    class CodeAlreadyRedeemed : DeviceLinkException("This code has already been used.")

    /** Too many requests (HTTP 429). */
    class RateLimited(message: String) : DeviceLinkException(message)

    /** Network/transport failure. */
    class NetworkError(cause: Throwable? = null) : DeviceLinkException("Network error. Check your connection and try again.", cause)

    /** Response body was missing. */
    class InvalidResponse : DeviceLinkException("Unexpected server response.")

    /** Any other server error carrying a status code + optional server message. */
    class ServerError(val status: Int, serverMessage: String?) :
        DeviceLinkException(serverMessage ?: "Server error (HTTP $status)")
}
