package ai.zallavel.core.media

/** Connection details for a Jellyfin server. */
data class JellyfinConfig(
    val serverId: String,
    val serverName: String?,
    val baseUrl: String,
    val remoteUrl: String? = null
)
