package ai.zallavel.core.media.jellyfin

/** A stored member↔Jellyfin link. Holds no key. */
data class JellyfinMemberLink(
    val orgoUserId: String,
    val jellyfinUserId: String,
    val jellyfinUserName: String? = null,
)
