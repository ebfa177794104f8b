package ai.zallavel.core.media.plex

/** The signed-in plex.tv account. */
data class PlexUser(
    val username: String,
    val email: String?,
    val thumb: String?,
    /** The numeric plex.tv account id. */
    val plexAccountId: Int?,
)
