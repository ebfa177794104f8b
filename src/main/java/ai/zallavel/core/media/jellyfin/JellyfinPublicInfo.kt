package ai.zallavel.core.media.jellyfin

/// The public identity a Jellyfin server reports about itself.
data class JellyfinPublicInfo(
    val serverId: String,
    val serverName: String,
    val version: String,
)
