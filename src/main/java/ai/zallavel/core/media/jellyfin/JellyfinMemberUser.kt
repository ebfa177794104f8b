package ai.zallavel.core.media.jellyfin

/** A mapped Jellyfin user for a member. */
data class JellyfinMemberUser(
    val userId: String,
    val jellyfinUserId: String,
    val enabled: Boolean,
)
