/*
 * Models the Plex connection as one of four states, of which only Error carries a reason string.
 */
package ai.zallavel.core.media.plex

/**
 * The user-visible state of the Plex connection.
 */
sealed class PlexConnectionState {
    data object Disconnected : PlexConnectionState()
    data object Authenticating : PlexConnectionState()
    data object Connected : PlexConnectionState()
    data class Error(val reason: String) : PlexConnectionState()
    val isConnected: Boolean get() = this is Connected
    /**
     * Null for every state except Error.
     */
    val failureReason: String? get() = (this as? Error)?.reason
}
