package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.media.JellyfinConfig

/**
 * A connected Jellyfin server: the stored config plus the user it is signed in as.
 */
public data class JellyfinConnection(
    public val config: JellyfinConfig,
    public val userId: String,
    public val userName: String,
)
