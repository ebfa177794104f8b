package ai.zallavel.core.media.jellyfin

/**
 * A Quick Connect sign-in to complete.
 */
data class JellyfinQuickConnectRequest(
    val userId: String,
    val code: String,
    val name: String,
    val isOwner: Boolean,
    /** The Jellyfin-side user id, if any. */
    val jellyfinUserId: String?,
)
