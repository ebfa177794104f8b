package ai.zallavel.core.media.jellyfin

/** One Jellyfin library item. */
data class JellyfinItem(
    val id: String,
    val name: String,
    val path: String?,
)
