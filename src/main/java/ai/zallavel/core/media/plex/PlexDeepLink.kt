package ai.zallavel.core.media.plex

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.MediaHousehold
import ai.zallavel.core.media.MediaHttpResponse
import ai.zallavel.core.media.UrlOpener
import kotlinx.coroutines.CompletableDeferred
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Builds `plex://preplay/` and web links and resolves Plex server URLs via the
 * plex.tv resources API. The HTTP layer is the injected [PlexTransport]; tokens
 * and server info come from [PlexTokenSync], the opener from [UrlOpener], and
 * installed-app probing from [PlexAppProbe].
 */
class PlexDeepLink(
    private val transport: PlexTransport,
    private val tokenSync: PlexTokenSync,
    private val household: MediaHousehold,
    private val clientIdentifier: PlexClientIdentifier,
    private val opener: UrlOpener,
    private val appProbe: PlexAppProbe,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    /** plex.tv's address; a setting so the start can point it elsewhere. */
    plexTvBaseUrl: String = "https://plex.tv",
) {
    private val resourcesUrl = "$plexTvBaseUrl/api/v2/resources?includeHttps=1&includeRelay=1"

    enum class ContentType(val rawValue: Int) { MOVIE(1), SHOW(2), SEASON(3), EPISODE(4) }

    private val resolved = PlexResolvedServerURL(nowMillis)

    /** The server-specific access token from the resources API. */
    @Volatile
    var resolvedServerAccessToken: String? = null
        private set

    fun resolvedServerURL(machineId: String): String? = resolved.url(machineId)

    private fun holdResolvedServerURL(machineId: String, url: String?) {
        resolved.hold(machineId, url)
    }

    data class ResolvedServer<T>(val serverBase: String, val machineId: String, val token: T)

    val isPlexInstalled: Boolean get() = appProbe.isPlexInstalled()

    /** Plex content can always be opened. */
    val canOpenPlexContent: Boolean get() = true

    // The resolve currently in flight, so racing resolves collapse onto one call.
    private var resolveInFlight: CompletableDeferred<String?>? = null
    private val lock = Any()

    // A URL already held for this machineId is returned without a network call. A URL held for any
    // other machineId is dropped first, together with the server-specific token, so that token
    // never outlives the server it came from.
    suspend fun resolveServerURL(machineId: String, token: String): String? {
        resolvedServerURL(machineId)?.let { return it }
        if (resolved.holdsAny) {
            resolved.clear()
            resolvedServerAccessToken = null
        }

        val deferred: CompletableDeferred<String?>
        val owner: Boolean
        // Only the first caller becomes the owner and performs the request. Every other caller
        // that arrives while it runs awaits the same deferred and gets the same URL, including
        // null.
        synchronized(lock) {
            val inFlight = resolveInFlight
            if (inFlight != null) {
                deferred = inFlight
                owner = false
            } else {
                deferred = CompletableDeferred()
                resolveInFlight = deferred
                owner = true
            }
        }
        if (!owner) return deferred.await()

        // On cancellation the in-flight slot is freed and waiters get null before the exception is
        // rethrown. Without that, waiters would await a deferred that never completes, and later
        // resolves would keep joining it.
        val url = try {
            resolveServerURLNow(machineId, token)
        } catch (failure: CancellationException) {
            synchronized(lock) { resolveInFlight = null }
            deferred.complete(null)
            throw failure
        }

        // A null result is passed to hold as well, so a failed resolve is recorded the same way as
        // a successful one.
        holdResolvedServerURL(machineId, url)
        // The slot is cleared before completing the deferred, so a caller woken by the completion
        // that resolves again starts a fresh request rather than joining this finished one.
        synchronized(lock) { resolveInFlight = null }
        deferred.complete(url)
        return url
    }

    private suspend fun resolveServerURLNow(machineId: String, token: String): String? {
        AppLogger.info("[PlexDeepLink] Resolving server URL for machineId: ${machineId.take(8)}…")
        val resp = try {
            transport.get(resourcesUrl, resourceHeaders(token), timeoutSeconds = 15.0)
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            AppLogger.warning("[PlexDeepLink] Resources API request failed (network error)")
            return null
        }
        if (resp.status != 200) {
            AppLogger.warning("[PlexDeepLink] Resources API returned status ${resp.status}")
            return null
        }

        // objectsOf returns null when any element is not a JSON object, so a single odd entry
        // makes the whole response count as non-array.
        val resources = resp.jsonArray()?.objectsOf()
        if (resources == null) {
            AppLogger.warning("[PlexDeepLink] Resources API returned non-array JSON")
            return null
        }
        AppLogger.info("[PlexDeepLink] Resources API returned ${resources.size} resource(s)")
        for (resource in resources) {
            val provides = resource.opt("provides") as? String ?: continue
            val id = resource.opt("clientIdentifier") as? String ?: continue
            // Entries whose provides or clientIdentifier is not a string are skipped before this
            // check. The match is a substring test, so a provides list such as "client,server"
            // also qualifies.
            if (!provides.contains("server")) continue
            AppLogger.debug("[PlexDeepLink] Found server: ${resource.opt("name") ?: "?"} (id: ${id.take(8)}…)")
            if (id != machineId) continue

            val connections = resource.optJSONArray("connections")?.objectsOf()
            if (connections == null) {
                AppLogger.warning("[PlexDeepLink] Server matched but no connections array")
                continue
            }
            AppLogger.info("[PlexDeepLink] Matched server with ${connections.size} connection(s)")

            val relayCount = connections.count { isTruthy(it.opt("relay")) }
            val localCount = connections.count { isTruthy(it.opt("local")) }
            AppLogger.debug(
                "[PlexDeepLink] Connections: ${connections.size} total, $relayCount relay, $localCount local",
            )

            // Local direct connections are dropped; relay connections sort
            // first, then https ones.
            val remote = remoteConnections(connections)
            AppLogger.info("[PlexDeepLink] After filtering local: ${remote.size} remote connection(s)")

            val best = remote.firstOrNull()
            val uri = best?.opt("uri") as? String
            // A matched server with no usable remote URI does not end the search; later resources
            // with the same id are still examined.
            if (best == null || uri == null) {
                AppLogger.warning("[PlexDeepLink] No suitable remote connections found")
                continue
            }
            AppLogger.info("[PlexDeepLink] Resolved server URL: ${redactedHost(uri)}… (relay: ${isTruthy(best.opt("relay"))})")
            (resource.opt("accessToken") as? String)?.let {
                resolvedServerAccessToken = it
                AppLogger.info("[PlexDeepLink] Captured server-specific access token from resources API")
            }
            return uri
        }
        AppLogger.warning("[PlexDeepLink] No server matched machineId: ${machineId.take(8)}…")
        return null
    }

    /**
     * Resolve the server base URL, machine id and token, falling back to the
     * configured server base URL when the resources API cannot resolve it.
     */
    suspend fun ensureServerResolved(): ResolvedServer<String>? {
        // Token order: best token, then the server info's machineId, else the first server found
        // through discovery. With no token or no machineId nothing is resolved.
        val token = tokenSync.bestTokenWithFallback() ?: return null
        val info = tokenSync.serverInfoWithFallback()
        val machineId = info?.machineId ?: discoverFirstServer(token) ?: return null

        // Populate the server base URL in-memory cache via the resources API.
        if (resolvedServerURL(machineId) == null) resolveServerURL(machineId, token)

        // If the discovery token could not resolve the server, retry once with
        // the server auth token before falling back to the configured base URL.
        val ownerToken = tokenSync.getServerAuthToken()
        // The retry runs only when the owner token differs from the one just tried, so the same
        // failing token is never sent twice.
        if (resolvedServerURL(machineId) == null && ownerToken != null && ownerToken != token) {
            AppLogger.info("[PlexDeepLink] Own token couldn't resolve server, retrying with server access token")
            resolveServerURL(machineId, ownerToken)
        }

        val directUrl = info?.serverBaseURL
        // The configured base URL is a last resort and is held as if resolved, so later lookups
        // for this machineId return it without calling the resources API.
        if (resolvedServerURL(machineId) == null && !directUrl.isNullOrEmpty()) {
            AppLogger.info("[PlexDeepLink] Resources API failed, using server base URL from config")
            holdResolvedServerURL(machineId, directUrl)
        }

        val serverBase = resolvedServerURL(machineId) ?: return null
        // The returned token prefers the own token, then the server auth token, and only then the
        // discovery token used above.
        val directToken = tokenSync.pullOwnToken()
            ?: tokenSync.getServerAuthToken()
            ?: token
        return ResolvedServer(serverBase, machineId, directToken)
    }

    /**
     * Like [ensureServerResolved], but pairs the server with a
     * [PlexAttributedToken] for playback. Refuses when there is no own token and
     * the caller is not the household owner, or when the owner has no usable
     * token. The server-specific access token from the resources API is
     * preferred when present.
     */
    suspend fun ensurePlaybackServerResolved(): ResolvedServer<PlexAttributedToken>? {
        val ownToken = tokenSync.attributedToken()
        val isOwner = household.isHouseholdOwner
        // A caller without an own token is refused unless it is the household owner, so playback
        // is never charged to the owner's account by someone else.
        if (ownToken == null && !isOwner) {
            AppLogger.warning(
                "[PlexDeepLink] Playback refused: no own Plex token and not the owner; will not stream on the owner's account",
            )
            return null
        }
        // Even the owner is refused when no token of any kind is present, before any network call
        // is made.
        if (ownToken == null &&
            tokenSync.pullToken() == null &&
            resolvedServerAccessToken == null &&
            tokenSync.getServerAuthToken() == null
        ) {
            AppLogger.warning("[PlexDeepLink] Playback refused: owner has no usable Plex token")
            return null
        }

        val server = ensureServerResolved() ?: return null
        val streamToken: PlexAttributedToken
        val source: String
        val serverSpecific = resolvedServerAccessToken
        // The server-specific token from the resources API wins over every other token. Otherwise
        // the resolved server token is used in both remaining cases, and only the logged source
        // differs.
        when {
            serverSpecific != null -> {
                streamToken = tokenSync.attributedTokenFromServerAccess(serverSpecific)
                source = "server-specific (resources API)"
            }
            ownToken != null -> {
                streamToken = tokenSync.attributedTokenFromServerAccess(server.token)
                source = "own PIN token"
            }
            else -> {
                streamToken = tokenSync.attributedTokenFromServerAccess(server.token)
                source = "owner fallback (${if (tokenSync.pullToken() != null) "macOS" else "server"} token)"
            }
        }
        AppLogger.info("[PlexDeepLink] Playback token source: $source")
        return ResolvedServer(server.serverBase, server.machineId, streamToken)
    }

    // Clearing the discovery flags lets a later discoverFirstServer query the resources API again.
    fun clearResolvedServerURL() {
        resolved.clear()
        resolvedServerAccessToken = null
        discoveredMachineId = null
        serverDiscoveryAttempted = false
    }

    @Volatile private var discoveredMachineId: String? = null
    @Volatile private var serverDiscoveryAttempted = false

    private suspend fun discoverFirstServer(token: String): String? {
        discoveredMachineId?.let { machineId -> if (resolvedServerURL(machineId) != null) return machineId }
        // serverDiscoveryAttempted is set only when the API answered but listed no usable server.
        // A network or status failure leaves it false, so discovery is retried on the next call.
        if (serverDiscoveryAttempted) return null
        AppLogger.info("[PlexDeepLink] Discovering server via resources API (no KVS server info)")
        val resources = try {
            val resp = transport.get(resourcesUrl, resourceHeaders(token), timeoutSeconds = 15.0)
            if (resp.status == 200) resp.jsonArray()?.objectsOf() else null
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            null
        }
        if (resources == null) {
            AppLogger.warning("[PlexDeepLink] Server discovery failed (network/API error)")
            return null
        }

        for (resource in resources) {
            val provides = resource.opt("provides") as? String ?: continue
            val machineId = resource.opt("clientIdentifier") as? String ?: continue
            // Here a resource without a connections array is skipped before the provides check.
            // The first server with a usable remote URI wins, and its URL is held immediately.
            val connections = resource.optJSONArray("connections")?.objectsOf() ?: continue
            if (!provides.contains("server")) continue
            AppLogger.info("[PlexDeepLink] Discovered server: ${resource.opt("name") ?: "?"} (id: ${machineId.take(8)}…)")

            val best = remoteConnections(connections).firstOrNull() ?: continue
            val uri = best.opt("uri") as? String ?: continue
            AppLogger.info("[PlexDeepLink] Discovered server URL: ${redactedHost(uri)}… (relay: ${isTruthy(best.opt("relay"))})")
            holdResolvedServerURL(machineId, uri)
            discoveredMachineId = machineId
            return machineId
        }
        serverDiscoveryAttempted = true
        AppLogger.warning("[PlexDeepLink] No servers found via resources API")
        return null
    }

    /**
     * Resolve a Plex episode ratingKey from a show ratingKey plus season and
     * episode number.
     */
    suspend fun resolveEpisodeRatingKey(
        showRatingKey: String,
        season: Int,
        episode: Int,
        serverBase: String,
        token: String,
    ): String? {
        val base = trimSlash(serverBase)
        val url = "$base/library/metadata/$showRatingKey/allLeaves?X-Plex-Token=$token"

        val resp = fetch(url, timeoutSeconds = 10.0)
            ?: return null.also { AppLogger.warning("[PlexDeepLink] Episode lookup failed (network/API error)") }
        val metadata = metadataOf(resp)
            ?: return null.also { AppLogger.warning("[PlexDeepLink] Episode lookup: unexpected response format") }

        val tag = episodeTag(season, episode)
        for (ep in metadata) {
            // Season and episode may arrive as numbers or as numeric strings. Unreadable values
            // become -1, which never matches a real index.
            if (ep.opt("parentIndex").indexOf() == season && ep.opt("index").indexOf() == episode) {
                val rk = ep.opt("ratingKey") as? String
                if (rk != null) {
                    AppLogger.info("[PlexDeepLink] Resolved episode $tag -> ratingKey $rk")
                    return rk
                }
            }
        }
        AppLogger.warning("[PlexDeepLink] Episode $tag not found in ${metadata.size} episodes")
        return null
    }

    /**
     * Resolve ALL Plex episode ratingKeys for a show in a single network call.
     * Returns a `"S{season}E{episode}" -> ratingKey` map.
     */
    suspend fun resolveAllEpisodeRatingKeys(
        showRatingKey: String,
        serverBase: String,
        token: String,
    ): Map<String, String> {
        val base = trimSlash(serverBase)
        val url = "$base/library/metadata/$showRatingKey/allLeaves?X-Plex-Token=$token"

        val resp = fetch(url, timeoutSeconds = 15.0)
            ?: return emptyMap<String, String>().also { AppLogger.warning("[PlexDeepLink] Bulk episode lookup failed (network/API error)") }
        val metadata = metadataOf(resp)
            ?: return emptyMap<String, String>().also { AppLogger.warning("[PlexDeepLink] Bulk episode lookup: unexpected response format") }

        val result = mutableMapOf<String, String>()
        for (ep in metadata) {
            val season = ep.opt("parentIndex").indexOf()
            val episode = ep.opt("index").indexOf()
            val rk = ep.opt("ratingKey") as? String ?: continue
            // Entries with season or episode 0, or with an unreadable index, are left out.
            // Example: parentIndex 1 and index 5 give the key "S01E05", and a later duplicate tag
            // overwrites an earlier one.
            if (season > 0 && episode > 0) result[episodeTag(season, episode)] = rk
        }
        AppLogger.info("[PlexDeepLink] Bulk episode resolve: found ${result.size} episodes for show ratingKey $showRatingKey")
        return result
    }

    /**
     * Resolve the show-level ratingKey for an episode by fetching its metadata
     * and reading `grandparentRatingKey`.
     */
    suspend fun resolveShowRatingKey(
        fromEpisodeRatingKey: String,
        serverBase: String,
        token: String,
    ): String? {
        val base = trimSlash(serverBase)
        val url = "$base/library/metadata/$fromEpisodeRatingKey?X-Plex-Token=$token"

        val resp = fetch(url, timeoutSeconds = 10.0)
            ?: return null.also { AppLogger.warning("[PlexDeepLink] Show ratingKey lookup failed for episode ratingKey $fromEpisodeRatingKey") }
        val first = metadataOf(resp)?.firstOrNull()
            ?: return null.also { AppLogger.warning("[PlexDeepLink] Show ratingKey lookup: unexpected response format") }

        // An empty grandparentRatingKey is treated the same as a missing one.
        val showRK = (first.opt("grandparentRatingKey") as? String)?.ifEmpty { null }
        if (showRK != null) {
            AppLogger.info("[PlexDeepLink] Resolved episode ratingKey $fromEpisodeRatingKey -> show ratingKey $showRK")
            return showRK
        }
        AppLogger.warning("[PlexDeepLink] Episode $fromEpisodeRatingKey metadata has no grandparentRatingKey")
        return null
    }

    /**
     * Resolve a Plex ratingKey from a TMDB ID by searching Plex library sections
     * (`library/sections/{id}/all` with GUIDs).
     */
    suspend fun resolveRatingKeyByTMDB(
        tmdbId: Int,
        serverBase: String,
        token: String,
        librarySectionIds: List<Int>,
    ): String? {
        val base = trimSlash(serverBase)
        // Skip a TMDB id that every section recently confirmed absent.
        val now = System.currentTimeMillis()
        // The absence map is shared, so it is read and written under the same lock as the
        // in-flight resolve.
        val remembered = synchronized(lock) {
            PlexAbsence.isRemembered(tmdbId, absentFromPlex, now)
        }
        if (remembered) return null

        // A section that cannot be read does not count as proof of absence.
        var unreadable = 0
        for (sectionId in librarySectionIds) {
            val index = sectionTmdbIndex("$base/library/sections/$sectionId/all?includeGuids=1&X-Plex-Token=$token")
            if (index == null) {
                unreadable++
                continue
            }
            val rk = index[tmdbId]
            if (rk != null) {
                AppLogger.info("[PlexDeepLink] Resolved TMDB $tmdbId -> ratingKey $rk via library section $sectionId")
                return rk
            }
        }
        // An id is remembered as absent only when every section was read. With an empty section
        // list nothing is unreadable, so the id is remembered as absent at once.
        if (unreadable == 0) {
            synchronized(lock) { absentFromPlex[tmdbId] = System.currentTimeMillis() }
            AppLogger.info(
                "[PlexDeepLink] TMDB $tmdbId is in none of ${librarySectionIds.size} " +
                    "library section(s), not in Plex yet; not asking again for 10 min",
            )
        } else {
            AppLogger.warning(
                "[PlexDeepLink] TMDB $tmdbId not found, but $unreadable of " +
                    "${librarySectionIds.size} library section(s) could not be read, " +
                    "so it may be there",
            )
        }
        return null
    }

    /** TMDB ids that every section confirmed absent, with the time of the check. */
    private val absentFromPlex = HashMap<Int, Long>()

    private val sectionReader = PlexSectionReader()

    // Per-section TMDB indexes, keyed by section URL.
    private val sectionIndexes = PlexSectionCache<Map<Int, String>>()

    /**
     * The section parsed and indexed by TMDB id, or null when it cannot be
     * READ. The null must not be read as absence; see the caller.
     */
    private suspend fun sectionTmdbIndex(url: String): Map<Int, String>? {
        return try {
            sectionIndexes.get(url) {
                val section = sectionReader.read(url) { transport.get(it, timeoutSeconds = 10.0) }
                // A non-200 response is turned into an exception so it ends in the catch below and
                // yields null, the "could not read" signal, rather than an empty index that would
                // mean "not present".
                if (section.response.status != 200) throw PlexError.ServerUnavailable
                PlexSectionIndex.ratingKeysByTmdbId(section.metadata)
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // Only IOException failures drop the cached server URL; see connectionFailed.
            connectionFailed(failure)
            null
        }
    }


    // ---- Content URL resolution ----

    /** Whether a server auth token/access is available in any scope. */
    fun isAuthenticated(): Boolean = listOf(
        tokenSync.pullOwnToken(),
        tokenSync.pullToken(),
        resolvedServerAccessToken,
        tokenSync.getServerAuthToken(),
    ).any { it != null }

    /**
     * Whether playback can be attributed: there is an own token, or the caller
     * is the household owner and any usable token exists.
     */
    val canAttributePlayback: Boolean
        get() {
            // The owner qualifies with any single token; a non-owner needs its own attributed
            // token. This mirrors the refusal rules in ensurePlaybackServerResolved.
            if (tokenSync.attributedToken() != null) return true
            if (household.isHouseholdOwner) {
                if (tokenSync.pullToken() != null) return true
                if (resolvedServerAccessToken != null) return true
                if (tokenSync.getServerAuthToken() != null) return true
            }
            return false
        }

    /**
     * Resolve a direct server URL for an item. Uses the given `ratingKey`, else
     * the cached ratingKey for the TMDB id, else a library-section search by
     * TMDB id; for a show with season and episode, the episode's ratingKey is
     * resolved. Returns null when there is no own content token or no
     * ratingKey can be found.
     */
    suspend fun resolveContentURL(
        ratingKey: String?,
        tmdbId: Int? = null,
        season: Int? = null,
        episode: Int? = null,
    ): String? {
        // The content token is checked before anything else, so without it no server resolve or
        // library lookup is made.
        val token = tokenSync.contentToken()
        if (token == null) {
            AppLogger.warning("[PlexDeepLink] No own Plex token, refusing to open content on the owner's account")
            return null
        }

        val server = ensureServerResolved() ?: return null

        // The direct URL is a `#fragment`-routed `/web/` URL; the path does not
        // address a media item. Need a real ratingKey, either cached or resolved.
        val indexKey = tmdbId?.let { tokenSync.ratingKey(it) }
        // The TMDB section search runs only when both a TMDB id and at least one section id exist.
        // A missing server info gives an empty list and skips the search.
        val sections = tokenSync.serverInfoWithFallback()?.librarySectionIds ?: emptyList()
        val content = ratingKey
            ?: indexKey
            ?: run {
                if (tmdbId != null && sections.isNotEmpty()) {
                    resolveRatingKeyByTMDB(tmdbId, server.serverBase, server.token, sections)
                } else null
            }
            ?: return null

        // For shows with S/E, resolve the episode-specific ratingKey.
        val resolvedRK = if (ratingKey == null && season != null && episode != null) {
            resolveEpisodeRatingKey(content, season, episode, server.serverBase, server.token) ?: content
        } else {
            content
        }

        val direct = serverDirectURL(
            ratingKey = resolvedRK,
            machineId = server.machineId,
            serverBaseURL = server.serverBase,
            token = token.rawValue,
        )
        if (direct == null) return null

        AppLogger.info("[PlexDeepLink] Resolved content URL on ${redactedHost(direct)}")
        return direct
    }

    fun open(url: String): Boolean = opener.open(url)

    /** Open content in the Plex app when installed, otherwise on app.plex.tv. */
    fun openInPlex(ratingKey: String, type: ContentType, machineId: String): Boolean {
        val plexApp = isPlexInstalled
        if (plexApp) {
            val deepLink = url(ratingKey, type, machineId)
            AppLogger.info("[PlexDeepLink] Opening native: $deepLink")
            return open(deepLink)
        }
        // No Plex app: fall back to app.plex.tv.
        val web = webURL(ratingKey, machineId)
        if (web != null) {
            AppLogger.info("[PlexDeepLink] Opening web: $web")
            return open(web)
        }
        AppLogger.warning("[PlexDeepLink] Could not build any URL for content")
        return false
    }

    // ---- Internals ----

    private fun resourceHeaders(token: String) = mapOf(
        "X-Plex-Token" to token,
        "Accept" to "application/json",
        "X-Plex-Client-Identifier" to plexClientIdentifier,
        "X-Plex-Product" to "ZallaVel",
        "X-Plex-Version" to "1.0",
        "X-Plex-Platform" to "iOS",
    )

    /** Sent as `X-Plex-Client-Identifier` to the resources API. */
    private val plexClientIdentifier: String
        get() = clientIdentifier.value()

    private suspend fun fetch(url: String, timeoutSeconds: Double): MediaHttpResponse? {
        val resp = try {
            transport.get(url, mapOf("Accept" to "application/json"), timeoutSeconds = timeoutSeconds)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            connectionFailed(failure)
            return null
        }
        // Any status other than 200 is reported as null, the same as a network failure.
        return resp.takeIf { it.status == 200 }
    }

    /**
     * Drop the cached server base URL when the failure looks network-level. A
     * timeout or any other HTTP/network error is an [IOException]; anything else
     * (malformed JSON, an unexpected response shape) keeps the cache.
     */
    fun connectionFailed(error: Exception) {
        // Clearing also resets the discovery state, so the next resolve goes back to the resources
        // API.
        if (error is IOException) clearResolvedServerURL()
    }

    /** `MediaContainer.Metadata` as JSON objects, or null if the shape differs. */
    private fun metadataOf(response: MediaHttpResponse): List<JSONObject>? =
        response.jsonObject()?.optJSONObject("MediaContainer")?.optJSONArray("Metadata")?.objectsOf()

    /** Drops local non-relay connections; relay first, then https (stable for ties). */
    private fun remoteConnections(connections: List<JSONObject>): List<JSONObject> =
        connections
            .filterNot { !isTruthy(it.opt("relay")) && isTruthy(it.opt("local")) }
            .sortedWith { lhs, rhs -> compareRemote(lhs, rhs) }

    companion object {
        // ---- URL construction ----

        /** `plex://preplay/?metadataKey=…&metadataType=N&server=<uuid>` */
        fun url(ratingKey: String, type: ContentType, machineId: String): String {
            val metadataKey = "/library/metadata/$ratingKey"
            val encodedKey = encodeQueryValue(metadataKey)
            return "plex://preplay/?metadataKey=$encodedKey&metadataType=${type.rawValue}&server=$machineId"
        }

        /**
         * The app.plex.tv desktop URL for an item, or null if it does not parse.
         * A token, when given, is put in the query.
         */
        fun webURL(ratingKey: String, machineId: String, token: String? = null): String? {
            val host = "https://app.plex.tv/desktop/"
            val fragment = "#!/server/$machineId/details?key=%2Flibrary%2Fmetadata%2F$ratingKey"
            // With a token the query must come before the fragment; substring(1) removes the
            // fragment's leading '#' because the template adds its own.
            val url = if (token != null) "$host?X-Plex-Token=$token#${fragment.substring(1)}" else host + fragment
            // Null when OkHttp cannot parse the assembled string, for example because a machineId
            // or ratingKey contains characters that break the URL.
            return url.takeIf { it.toHttpUrlOrNull() != null }
        }

        /**
         * The direct content URL on the resolved server's `/web/` app, addressed
         * by machine id; the token rides in both the query and the fragment.
         * Null if the URL does not parse.
         */
        fun serverDirectURL(
            ratingKey: String,
            machineId: String,
            serverBaseURL: String,
            token: String,
        ): String? {
            // The ratingKey is placed after a pre-encoded "%2F" path. It is not encoded itself, so
            // it must already be URL-safe.
            val details = "!/server/$machineId/details?key=%2Flibrary%2Fmetadata%2F$ratingKey&X-Plex-Token=$token"
            val base = trimSlash(serverBaseURL)
            val url = "$base/web/index.html?X-Plex-Token=$token#$details"
            return url.takeIf { it.toHttpUrlOrNull() != null }
        }

        /** Percent-encodes every byte except ASCII letters, digits and `!$&'()*+,-.:;=?@_~`. */
        private fun encodeQueryValue(value: String): String {
            val out = StringBuilder()
            for (byte in value.toByteArray(Charsets.UTF_8)) {
                val c = byte.toInt() and 0xFF
                val ch = c.toChar()
                // Only single bytes below 0x80 are kept as-is. Every byte of a multi-byte UTF-8
                // character is escaped separately, so "é" becomes "%C3%A9".
                if (c < 0x80 && (ch.isLetterOrDigit() || ch in "!\$&'()*+,-.:;=?@_~")) {
                    out.append(ch)
                } else {
                    out.append('%').append("%02X".format(Locale.ROOT, c))
                }
            }
            return out.toString()
        }

        private fun trimSlash(base: String): String =
            if (base.endsWith("/")) base.dropLast(1) else base

        /**
         * Example: season 1, episode 5 gives "S01E05"; numbers above 99 are not truncated, so
         * episode 123 gives "S01E123".
         */
        private fun episodeTag(season: Int, episode: Int): String =
            "S%02dE%02d".format(Locale.ROOT, season, episode)

        /**
         * Only Boolean true or the Int 1 count as true. A string "1" or a Long 1 counts as false.
         */
        private fun isTruthy(value: Any?): Boolean = when (value) {
            is Boolean -> value
            is Int -> value == 1
            else -> false
        }

        private fun Any?.indexOf(): Int = when (this) {
            is Int -> this
            is String -> toIntOrNull() ?: -1
            else -> -1
        }

        /**
         * Only the first 12 characters of the host are logged; an unparsable URI logs "?".
         */
        private fun redactedHost(uri: String): String =
            uri.toHttpUrlOrNull()?.host?.take(12) ?: "?"

        private fun JSONArray.objectsOf(): List<JSONObject>? {
            val out = ArrayList<JSONObject>(length())
            // Returns null as soon as any element is not a JSON object, rather than skipping it.
            for (i in 0 until length()) out += (opt(i) as? JSONObject) ?: return null
            return out
        }

        /** Relay first, https first (stable). */
        private fun compareRemote(lhs: JSONObject, rhs: JSONObject): Int {
            val (lRelay, rRelay) = isTruthy(lhs.opt("relay")) to isTruthy(rhs.opt("relay"))
            // Relay connections sort before direct ones. Within each group https comes first, and
            // ties return 0, so sortedWith keeps the API's order for them.
            if (lRelay != rRelay) return if (lRelay) -1 else 1
            val (lHttps, rHttps) = (lhs.opt("protocol") == "https") to (rhs.opt("protocol") == "https")
            if (lHttps != rHttps) return if (lHttps) -1 else 1
            return 0
        }
    }
}
