package ai.zallavel.core.media

/** Optional Plex integration settings. */
data class PlexConfig(
    val machineId: String? = null,
    val serverName: String? = null,
)
