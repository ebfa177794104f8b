package ai.zallavel.core.media.plex

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** One Plex media server the account can reach. */
data class PlexServer(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val localAddresses: String,
    val scheme: String,
    val owned: Boolean,
    val accessToken: String?
) {
    /** Base URL built from scheme, host and port, e.g. `https://host:32400`; IPv6 hosts are bracketed. */
    val baseUrl: String
        get() {
            val wrapped = if (host.contains(":") && !host.startsWith("[")) "[$host]" else host
            return "$scheme://$wrapped:$port"
        }

    /** Absolute URL for a server-relative API path, or null when the base URL can't be parsed. */
    fun url(path: String, query: List<Pair<String, String>> = emptyList()): String? {
        val parsed = baseUrl.toHttpUrlOrNull() ?: return null
        // The base path is reset to "/" before the given path is appended, so segments start at
        // the root.
        val builder = parsed.newBuilder().encodedPath("/")
        // A leading slash is dropped so "/library" and "library" give the same URL.
        val trimmed = path.removePrefix("/")
        if (trimmed.isNotEmpty()) builder.addPathSegments(trimmed)
        query.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        return builder.build().toString()
    }
}
