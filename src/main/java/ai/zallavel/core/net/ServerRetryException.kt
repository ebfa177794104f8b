/*
 * Exceptions for a request skipped without network, or a server error that keeps its status code
 * and body.
 */
package ai.zallavel.core.net

sealed class ServerRetryException(message: String) : Exception(message) {
    class NetworkUnavailable : ServerRetryException("Network unavailable: request skipped")

    class ServerError(val statusCode: Int, val body: String) :
        ServerRetryException("Server error (HTTP $statusCode): $body")
}
