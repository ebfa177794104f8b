package ai.zallavel.core.net

import java.net.URI

/**
 * A media server tracked by ZallaVel.
 */
data class MediaServer(
    /** Server type; "jellyfin" marks a Jellyfin server. */
    val kind: String,
    val name: String?,
    val serverId: String? = null,
    val baseUrl: String? = null,
) {
    /**
     * The match is exact and case-sensitive.
     */
    val isJellyfin: Boolean get() = kind == "jellyfin"

    /** "host:port" or "host" from [baseUrl]; falls back to [baseUrl] itself when it has no parsable host. */
    val address: String?
        get() {
            val url = baseUrl ?: return null
            // A URL that URI cannot parse is returned unchanged rather than dropped.
            val uri = runCatching { URI(url) }.getOrNull() ?: return url
            val host = uri.host ?: return url
            return if (uri.port > 0) "$host:${uri.port}" else host
        }
}
