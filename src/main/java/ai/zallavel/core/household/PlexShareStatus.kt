package ai.zallavel.core.household

/** The host Plex library's share state for one member's email. */
sealed class PlexShareStatus {
    /** No library share exists for that email. */
    object NotShared : PlexShareStatus()

    /** An invite was sent but has not been accepted yet. */
    object Pending : PlexShareStatus()

    /** The member has accepted and can see the library; [allLibraries] distinguishes a full share. */
    data class Accepted(val allLibraries: Boolean) : PlexShareStatus()
}
