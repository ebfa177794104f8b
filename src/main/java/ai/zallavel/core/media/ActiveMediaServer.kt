package ai.zallavel.core.media

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/**
 * The active media server, with its server-specific configuration as payload:
 *   - [None]     — no server, the explicit off state.
 *   - [Plex]     — Plex, with an optional machine id and server name.
 *   - [Jellyfin] — Jellyfin, with server id, base URL and optional remote URL.
 *
 * Wire form: { "kind": "none" } / { "kind": "plex", server fields } /
 * { "kind": "jellyfin", "server_id", "base_url", server fields }.
 */
sealed class ActiveMediaServer {
    data object None : ActiveMediaServer()
    data class Plex(val config: PlexConfig) : ActiveMediaServer()
    data class Jellyfin(val config: JellyfinConfig) : ActiveMediaServer()

    /** The identity kind; null only for [None]. */
    val kind: MediaServerKind?
        get() = when (this) {
            is None -> null
            is Plex -> MediaServerKind.PLEX
            is Jellyfin -> MediaServerKind.JELLYFIN
        }

    /**
     * False for both None and Jellyfin, because kind is null for None.
     */
    val isPlex: Boolean get() = kind == MediaServerKind.PLEX

    /** Display name for flow copy; "None" when off. */
    val displayName: String get() = kind?.displayName ?: "None"

    /** The "x library" noun phrase each preference screen speaks in. */
    val libraryName: String
        get() = when (this) {
            is None -> "your library"
            is Plex -> "your Plex library"
            is Jellyfin -> "your Jellyfin library"
        }

    /** The "in Plex"-style prepositional phrase for inline copy. */
    val inLibraryPhrase: String get() = "in ${kind?.displayName ?: "your library"}"

    /** Encode to the `{kind}` wire map. */
    val wirePayload: JSONObject
        get() = when (this) {
            is None ->
                JSONObject().put("kind", "none")
            is Plex ->
                JSONObject().put("kind", "plex").apply {
                    // Absent Plex fields are left out of the map instead of being written as null,
                    // and fromWire reads a missing key as null, so a round trip keeps them null.
                    config.machineId?.let { put("server_id", it) }
                    config.serverName?.let { put("server_name", it) }
                }
            is Jellyfin ->
                JSONObject()
                    .put("kind", "jellyfin")
                    .put("server_id", config.serverId)
                    .put("base_url", config.baseUrl)
                    .put("remote_url", config.remoteUrl ?: "")
                    .apply { config.serverName?.let { put("server_name", it) } }
        }

    /** Thrown by [fromWire] when the written map is malformed. */
    class WireError(message: String) : Exception(message) {
        companion object {
            fun unknownKind(kind: String) = WireError("Unknown media server kind '$kind'")
            fun missing(field: String) = WireError("The media server value has no $field")
            fun malformedUrl(field: String) =
                WireError("The media server value's $field is not an http or https URL")
        }
    }

    companion object {
        /** Default for a household that never chose. */
        val householdDefault: ActiveMediaServer = Plex(PlexConfig())

        /**
         * Decode the `{kind}` wire map. Unknown kind or missing payload
         * fields → [WireError], never a silent default.
         */
        fun fromWire(wire: JSONObject): ActiveMediaServer {
            // Returns null when the key is missing or JSON null, and the match on kind is exact
            // and case-sensitive.
            val kind = wire.optString("kind", null)
            // Read for every kind: Plex keeps it as an optional machineId, while Jellyfin requires
            // it.
            val serverId = wire.optStringOrNull("server_id")
            val serverName = wire.optStringOrNull("server_name")
            return when (kind) {
                "none" -> None
                "plex" -> Plex(PlexConfig(machineId = serverId, serverName = serverName))
                "jellyfin" -> {
                    val id = serverId ?: throw WireError.missing("server_id")
                    val base = wire.optStringOrNull("base_url") ?: throw WireError.missing("base_url")
                    // Both URLs must parse as HTTP(S) with a host.
                    if (httpUrl(base) == null) throw WireError.malformedUrl("base_url")
                    val remoteRaw = wire.optStringOrNull("remote_url")
                    // A remote URL is optional, but one that is present must also parse; blank
                    // counts as absent.
                    if (remoteRaw != null && httpUrl(remoteRaw) == null) {
                        throw WireError.malformedUrl("remote_url")
                    }
                    Jellyfin(
                        JellyfinConfig(
                            serverId = id,
                            serverName = serverName,
                            baseUrl = base,
                            remoteUrl = remoteRaw,
                        ),
                    )
                }
                else -> throw WireError.unknownKind(kind ?: "nil")
            }
        }

        /**
         * The input unchanged when it parses as an HTTP(S) URL with a
         * non-empty host, otherwise null.
         */
        private fun httpUrl(raw: String): String? =
            if (raw.toHttpUrlOrNull()?.host.isNullOrEmpty()) null else raw
    }
}

/** Trimmed string field, or null when absent or blank. */
private fun JSONObject.optStringOrNull(key: String): String? {
    // A missing key and an explicit JSON null are both treated as absent.
    if (!has(key) || isNull(key)) return null
    // optString turns a non-string value into its text form, so 5 becomes "5", and "  " trims to
    // empty, which gives null.
    return optString(key).trim().ifEmpty { null }
}
