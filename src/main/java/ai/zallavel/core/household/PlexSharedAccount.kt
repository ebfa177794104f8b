package ai.zallavel.core.household

/**
 * One account the host has shared its Plex library with, as the Plex server reports it.
 * [isAccepted] is false while an invite is still pending.
 */
data class PlexSharedAccount(
    val id: String,
    val email: String,
    val username: String,
    val isAccepted: Boolean,
) {
    /** A readable name for the list, falling back to the email when Plex has no username. */
    val title: String get() = username.ifBlank { email }
}
