package ai.zallavel.core.media.plex

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.MediaHousehold
import ai.zallavel.core.secure.SecureStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps Plex auth tokens in the secure store, Plex server info and the
 * TMDB ID → ratingKey index in the key-value store, and an in-memory cache
 * of the Plex config fetched from the server.
 *
 * Exposes a [plexDataAvailable] state flow that is updated whenever
 * [refreshAvailability] detects a change.
 */
class PlexTokenSync constructor(
    private val syncSecure: SecureStore,
    private val kvs: KeyValueStore,
    private val config: PlexConfigClient,
    private val household: MediaHousehold,
    private val activeServer: ActiveMediaServerStore,
) {

    companion object {
        /** Sync service identifier. */
        const val SYNC_SERVICE = "ZallaVelPlexSync"

        /** Secure-store account for the cast token. */
        const val KEYCHAIN_TOKEN_ACCOUNT = "com.zallavel.plex.authToken"

        /** Secure-store account for this device's own Plex.tv token. */
        const val KEYCHAIN_OWN_TOKEN_ACCOUNT = "com.zallavel.plex.ownAuthToken"

        /** KVS key for the cast token. */
        const val TOKEN_KEY = "plexAuthTokenSync"

        /** KVS key for server info. */
        const val SERVER_INFO_KEY = "plexServerInfoSync"

    /** KVS key for the per-device Plex.tv token. */
        const val OWN_TOKEN_KEY = "plexOwnAuthToken"

        /** KVS key for the per-title Plex ratingKey index. Value is a JSON string. */
        const val RATING_KEY_INDEX_KEY = "plexRatingKeyIndex"
    }

    private val cacheLock: Object = Object()

    // MARK: - Availability State

    private val dataAvailable: MutableStateFlow<Boolean> = MutableStateFlow(computeAvailability())
    val plexDataAvailable: StateFlow<Boolean>
        get() = dataAvailable.asStateFlow()

    // MARK: - Token Management (cast token)

    /**
     * Write the cast token to the secure store.
     */
    fun pushToken(token: String) {
        syncSecure.write(account = KEYCHAIN_TOKEN_ACCOUNT, value = token)
        AppLogger.info("[PlexTokenSync] Pushed token to Keychain (length: ${token.length})")
    }

    /**
     * Read the cast token from the secure store.
     * @see refreshAvailability
     */
    fun pullToken(): String? {
        return syncSecure.read(KEYCHAIN_TOKEN_ACCOUNT)
    }

    /**
     * Remove the cast token from the secure store and the token and server
     * info from KVS.
     */
    fun clearToken() {
        syncSecure.delete(KEYCHAIN_TOKEN_ACCOUNT)
        // The own-token key is left alone; clearOwnToken removes that one.
        kvs.edit().remove(TOKEN_KEY).remove(SERVER_INFO_KEY).commit()
        AppLogger.info("[PlexTokenSync] Cleared token from Keychain and KVS")
        refreshAvailability()
    }

    // MARK: - Server Info Management

    /**
     * Push server info to KVS (machine identifier, server name, library sections).
     * The server access token is left out, see [keyValueCopy].
     */
    fun pushServerInfo(info: PlexServerSyncInfo) {
        // Removing the access token before writing keeps it out of KVS; the secure store and the
        // in-memory cache are the only places tokens live.
        kvs.edit().putString(SERVER_INFO_KEY, keyValueCopy(info).toJson().toString()).commit()
        AppLogger.info(
            "[PlexTokenSync] Pushed server info to iCloud KVS: " +
                "${info.serverName} (${info.librarySectionIds.size} sections)",
        )
    }

    /** Copy of [info] without the server access token, for storing in KVS. */
    fun keyValueCopy(info: PlexServerSyncInfo): PlexServerSyncInfo =
        info.copy(serverAccessToken = null)

    /**
     * Pull server info from KVS.
     * Returns null if nothing is stored or the stored value is not valid JSON.
     */
    fun pullServerInfo(): PlexServerSyncInfo? {
        val json = kvs.getString(SERVER_INFO_KEY, null) ?: return null
        // Invalid JSON counts the same as nothing stored.
        val jsonObj = runCatching { JSONObject(json) }.getOrNull() ?: return null
        return PlexServerSyncInfo.fromJson(jsonObj)
    }

    // MARK: - Availability

    /**
     * Recompute availability and publish it if it changed.
     */
    fun refreshAvailability() {
        val newValue = computeAvailability()
        // Publishes only on a change, so callers can refresh freely without emitting duplicate
        // values or log lines.
        if (dataAvailable.value != newValue) {
            dataAvailable.value = newValue
            AppLogger.info("[PlexTokenSync] Plex data availability changed: $newValue")
        }
    }

    /**
     * Compute the current availability state from the secure store + KVS.
     *
     * We treat Plex data as available when ANY of:
     * - cast token + server info are present, OR
     * - own token exists, OR
     * - Fly.io server config is cached in memory.
     */
    private fun computeAvailability(): Boolean {
        val hasMacOSToken = pullToken() != null
        val hasServer = kvs.getString(SERVER_INFO_KEY, null) != null
        val hasOwnToken = pullOwnToken() != null
        // Either the cast token or the server info on its own is not enough; both are needed
        // together. For example, cast token present with no server info and no other source gives
        // false.
        return (hasMacOSToken && hasServer) || hasOwnToken || hasServerPlexConfig
    }

    // MARK: - Per-Device Token

    /**
     * Write this device's own Plex.tv auth token to the secure store.
     */
    fun pushOwnToken(token: String) {
        syncSecure.write(account = KEYCHAIN_OWN_TOKEN_ACCOUNT, value = token)
        AppLogger.info("[PlexTokenSync] Pushed own token to Keychain (length: ${token.length})")
        // Compute the full availability after an own token changes.
        refreshAvailability()
    }

    /**
     * Read this device's own Plex.tv auth token from the secure store.
     */
    fun pullOwnToken(): String? {
        return syncSecure.read(KEYCHAIN_OWN_TOKEN_ACCOUNT)
    }

    /**
     * Remove this device's own Plex.tv token from both the secure store and KVS.
     */
    fun clearOwnToken() {
        syncSecure.delete(KEYCHAIN_OWN_TOKEN_ACCOUNT)
        kvs.edit().remove(OWN_TOKEN_KEY).commit()
        AppLogger.info("[PlexTokenSync] Cleared own token from Keychain and KVS")
        refreshAvailability()
    }

    /**
     * Returns the best available Plex auth token.
     * Preference: own token > cast token.
     */
    fun bestAvailableToken(): String? {
        val own = pullOwnToken()
        // An own token is returned even when empty, unlike contentToken, which skips empty tokens.
        if (own != null) return own
        return pullToken()
    }

    // MARK: - Rating Key Index Sync

    /**
     * Push a TMDB ID → Plex ratingKey index to KVS. An empty mapping is ignored.
     */
    fun pushRatingKeyIndex(mapping: Map<Int, String>) {
        // An empty mapping returns early, so an existing stored index is never replaced by an
        // empty one.
        if (mapping.isEmpty()) return

        // Encode as JSON with string keys.
        val json = JSONObject()
        for ((k, v) in mapping) {
            // JSON object keys must be strings, so TMDB IDs are stored as decimals, e.g. 550
            // becomes "550"; parseStringKeyedIndex reverses this.
            json.put(k.toString(), v)
        }
        kvs.edit().putString(RATING_KEY_INDEX_KEY, json.toString()).commit()
    }

    /**
     * Pull the TMDB ID → Plex ratingKey index from KVS.
     * Returns an empty map if no index has been pushed yet or it can't be parsed.
     */
    fun pullRatingKeyIndex(): Map<Int, String> {
        val raw = kvs.getString(RATING_KEY_INDEX_KEY, null) ?: return emptyMap()
        return parseStringKeyedIndex(raw) ?: emptyMap()
    }

    // MARK: - Server-Sourced Rating Key Index

    /**
     * Cached per-title ratingKey index fetched from the Fly.io server.
     * Populated by [fetchServerPlexConfig] — takes priority over the KVS index.
     *
     * Thread safety: protected by [cacheLock].
     */
    private var serverRatingKeyIndexCache: Map<Int, String>? = null

    /**
     * Cached Plex server config fetched from the Fly.io server.
     *
     * **In-memory only** — never writes to KVS.
     *
     * Thread safety: protected by [cacheLock].
     */
    private var serverPlexConfigCache: PlexServerSyncInfo? = null

    /**
     * Cached server access token fetched from the Fly.io server.
     *
     * Thread safety: protected by [cacheLock].
     */
    private var serverAccessTokenCache: String? = null

    /**
     * The full server-sourced ratingKey index.
     *
     * Populated by [fetchServerPlexConfig]. Returns an empty map if
     * no server config has been fetched yet.
     */
    fun getServerRatingKeyIndex(): Map<Int, String> =
        synchronized(cacheLock) { serverRatingKeyIndexCache ?: emptyMap() }

    /**
     * Look up a Plex ratingKey for a given TMDB ID.
     *
     * Priority:
     * 1. Server-sourced in-memory index
     * 2. Index stored in KVS
     *
     * Returns null if the active server is not Plex or no ratingKey is known.
     */
    fun ratingKey(tmdbId: Int): String? {
        // Only Plex servers use ratingKeys.
        if (!activeServer.current.isPlex) return null
        synchronized(cacheLock) {
            // A hit in the server or injected index returns at once; the KVS index is read and
            // parsed only on a miss.
            serverRatingKeyIndexCache?.get(tmdbId)?.let { return it }
        }
        // Each miss parses the stored KVS JSON again; an empty or unreadable index gives null.
        return pullRatingKeyIndex()[tmdbId]
    }

    /**
     * Inject a per-title Plex ratingKey at runtime.
     *
     * Updates the in-memory cache only — does NOT write to KVS.
     */
    fun injectRatingKey(ratingKey: String, tmdbId: Int) {
        synchronized(cacheLock) {
            // Starts from an empty map when nothing has been fetched, so injection works before
            // any fetch. A later successful fetch replaces the whole map and drops injected keys.
            val current = serverRatingKeyIndexCache ?: emptyMap()
            // Builds a new map instead of mutating, so maps already handed out by
            // getServerRatingKeyIndex never change.
            serverRatingKeyIndexCache = current + (tmdbId to ratingKey)
        }
    }

    /** Whether the in-memory index holds a ratingKey for [tmdbId]. */
    fun hasRuntimeInjectedKey(tmdbId: Int): Boolean {
        synchronized(cacheLock) {
            return serverRatingKeyIndexCache?.containsKey(tmdbId) == true
        }
    }

    // MARK: - Server-Sourced Config Fetch

    /**
     * Fetch the household owner's Plex config from the Fly.io server.
     *
     * **In-memory only** — never writes to KVS. Clears the caches if the
     * server has no config; logs and keeps the caches on failure.
     */
    suspend fun fetchServerPlexConfig() {
        // Look up by the household owner's id, falling back to this user's id.
        val ownerId = household.ownerUserId ?: household.userId
        // A missing owner id falls back to this user's id; if that is empty too, the fetch is
        // skipped and the existing caches are left untouched.
        if (ownerId.isEmpty()) return
        try {
            val dict = config.fetchOwnerPlexConfig(ownerId = ownerId)
            if (dict == null) {
                AppLogger.debug("[PlexTokenSync] No Plex config on server for user $ownerId")
                // In-memory only — never writes KVS. Clear any stale cache.
                clearServerPlexConfig()
                return
            }

            // Extract and cache the rating key index
            val indexRaw = dict.opt("rating_key_index") as? String
            // An absent or unparseable index leaves the previous in-memory index in place rather
            // than clearing it.
            if (indexRaw != null) {
                val parsedIndex = parseStringKeyedIndex(indexRaw)
                if (parsedIndex != null) {
                    synchronized(cacheLock) {
                        serverRatingKeyIndexCache = parsedIndex
                    }
                    AppLogger.info(
                        "[PlexTokenSync] Loaded ${parsedIndex.size} ratingKey(s) " +
                        "from Fly.io server",
                    )
                }
            }

            // Extract and cache server info (in-memory only, no KVS)
            val machineId = dict.opt("machine_id") as? String
            val serverName = dict.opt("server_name") as? String
            // Both the machine id and server name are needed to build server info; if either is
            // missing, the cached server info is kept from earlier, not cleared.
            if (machineId != null && serverName != null) {
                val librarySectionIdsRaw = dict.opt("library_section_ids") as? String
                // The section ids arrive as a JSON array string; any non-integer element
                // discards the whole list.
                val librarySectionIds = if (librarySectionIdsRaw != null) {
                    // For example "[1,2,3]" gives [1, 2, 3], while "[1,\"a\"]" or invalid JSON
                    // gives an empty list; the server info is still cached either way.
                    runCatching {
                        val arr = JSONArray(librarySectionIdsRaw)
                        (0 until arr.length()).map { i ->
                            intOf(arr.opt(i))
                                ?: throw IllegalStateException("not an integer")
                        }
                    }.getOrNull() ?: emptyList()
                } else {
                    emptyList()
                }
                val serverAccessToken = dict.opt("server_access_token") as? String
                val serverBaseUrl = dict.opt("server_base_url") as? String
                val serverInfo = PlexServerSyncInfo(
                    machineId = machineId,
                    serverName = serverName,
                    librarySectionIds = librarySectionIds,
                    serverAccessToken = serverAccessToken,
                    serverBaseURL = serverBaseUrl,
                )
                synchronized(cacheLock) {
                    serverPlexConfigCache = serverInfo
                }
                AppLogger.info(
                    "[PlexTokenSync] Cached server Plex config from Fly.io: $serverName " +
                    "(${librarySectionIds.size} sections)",
                )
            }

            // Extract and cache the server access token
            val serverAccessToken = dict.opt("server_access_token") as? String
            // An empty token is ignored, and a missing one does not clear a previously cached
            // token.
            if (serverAccessToken != null && serverAccessToken.isNotEmpty()) {
                synchronized(cacheLock) {
                    serverAccessTokenCache = serverAccessToken
                }
                AppLogger.info("[PlexTokenSync] Cached server access token from Fly.io server")
            }

            // Availability is recomputed only after a successful fetch; on the no-config path,
            // clearServerPlexConfig recomputes it instead.
            refreshAvailability()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure (network, malformed reply) only logs, so caches from an earlier
            // successful fetch stay in use.
            AppLogger.warning("[PlexTokenSync] Failed to fetch server Plex config: ${e.message}")
        }
    }

    /**
     * Returns the best available PlexServerSyncInfo, trying the in-memory
     * server-sourced cache first, then falling back to KVS.
     */
    fun serverInfoWithFallback(): PlexServerSyncInfo? {
        val cached = synchronized(cacheLock) { serverPlexConfigCache }
        if (cached != null) return cached
        return pullServerInfo()
    }

    /**
     * Returns the best available Plex auth token, trying the device's own
     * token first, then the server-sourced access token.
     */
    fun bestTokenWithFallback(): String? {
        val own = pullOwnToken()
        if (own != null) return own
        // Skips the cast token from the secure store, unlike bestAvailableToken.
        return synchronized(cacheLock) { serverAccessTokenCache }
    }

    /**
     * The cached server-sourced access token, or null if not fetched.
     */
    fun getServerAuthToken(): String? =
        synchronized(cacheLock) { serverAccessTokenCache }

    // MARK: - Content Token (Priority Cascade)

    /**
     * Resolves a Plex token for content access.
     *
     * 1. The device's own token, if non-empty.
     * 2. For the household owner only: the server-sourced access token, if non-empty.
     * 3. Otherwise null.
     */
    fun contentToken(): PlexAttributedToken? {
        // Own token first.
        pullOwnToken()?.takeIf { it.isNotEmpty() }?.let { return PlexAttributedToken(it) }

        // Only the household owner falls back to the server access token.
        if (!household.isHouseholdOwner) return null

        // An empty server token counts as none, so the result is null.
        getServerAuthToken()?.takeIf { it.isNotEmpty() }?.let { return PlexAttributedToken(it) }

        return null
    }

    // MARK: - Attributed Helpers

    /** The device's own token (if non-empty) wrapped as a [PlexAttributedToken]. */
    fun attributedToken(): PlexAttributedToken? =
        pullOwnToken()?.takeIf { it.isNotEmpty() }?.let { PlexAttributedToken(it) }

    /** A raw token wrapped as a [PlexAttributedToken]. */
    fun attributedTokenFromServerAccess(tokenValue: String): PlexAttributedToken =
        PlexAttributedToken(tokenValue)

    // MARK: - Async Helpers

    /**
     * Wait up to [timeoutSeconds] seconds for the Fly.io server config to arrive,
     * checking every 500 ms.
     *
     * Returns true if config was loaded, false if timed out.
     */
    suspend fun waitForServerConfig(timeoutSeconds: Double = 15.0): Boolean {
        if (hasServerPlexConfig) return true
        // The deadline uses nanoTime, so wall-clock changes don't affect it; with the default of
        // 15.0 the loop runs for about 30 polls.
        val deadline = System.nanoTime() + (timeoutSeconds * 1e9).toLong()
        while (System.nanoTime() < deadline) {
            delay(500L)
            if (hasServerPlexConfig) return true
        }
        // A final check catches config that arrived during the last delay.
        return hasServerPlexConfig
    }

    /** Whether the Fly.io server config is currently cached. */
    val hasServerPlexConfig: Boolean
        get() = synchronized(cacheLock) { serverPlexConfigCache != null }

    /** Clear all in-memory server-sourced caches. No KVS writes. */
    fun clearServerPlexConfig() {
        synchronized(cacheLock) {
            serverRatingKeyIndexCache = null
            serverPlexConfigCache = null
            serverAccessTokenCache = null
        }
        // Recomputes availability because clearing the cached server config can turn it from true
        // to false.
        refreshAvailability()
    }

    // MARK: - Private Helpers

    /**
     * Parse a JSON string into a Map<Int, String> where keys are TMDB IDs stored as decimal strings.
     * Returns null if the JSON is invalid or any value is not a string; non-numeric keys are skipped.
     */
    private fun parseStringKeyedIndex(raw: String): Map<Int, String>? {
        val jsonObj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val result = mutableMapOf<Int, String>()
        val iter = jsonObj.keys()
        while (iter.hasNext()) {
            val key = iter.next()
            // Any non-string value rejects the whole index, not just that entry.
            val value = jsonObj.opt(key) as? String ?: return null
            // A non-numeric key such as "abc" is skipped, while the rest of the index is still
            // used.
            key.toIntOrNull()?.let { result[it] = value }
        }
        return result
    }

}
