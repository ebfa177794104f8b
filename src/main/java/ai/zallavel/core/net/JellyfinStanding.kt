package ai.zallavel.core.net

/**
 * The caller's own Jellyfin standing.
 */
data class JellyfinStanding(
    val jellyfinUserId: String?,
    val jellyfinUserName: String?,
    val hasAccess: Boolean,
)
