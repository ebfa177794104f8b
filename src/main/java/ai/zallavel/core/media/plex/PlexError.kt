/*
 * Models Plex failures as a closed set of singleton exceptions with fixed messages, so a when over
 * PlexError can be exhaustive.
 */
package ai.zallavel.core.media.plex

/**
 * Transport-neutral Plex failure modes.
 */
sealed class PlexError(message: String) : Exception(message) {
    object NotAuthenticated : PlexError("Not authenticated with Plex")
    object AuthenticationFailed : PlexError("Failed to authenticate with Plex")
    /**
     * Only case whose message tells the user how to recover.
     */
    object TokenExpired : PlexError("Plex session expired, please reconnect in Integrations")
    object ScanFailed : PlexError("Failed to trigger library scan")
    object ServerUnavailable : PlexError("Plex server is unavailable")
    object InvalidResponse : PlexError("Invalid response from Plex server")
    object LibraryCreationFailed : PlexError("Failed to create Plex library")
}
