/*
 * Turns a Plex rating key into a playable HLS context by fetching the item's metadata from the
 * media server, choosing a resume offset and building a universal-transcode URL. It also picks
 * which episode of a show to start, sends timeline and scrobble requests, and asks plex.tv whether
 * the stored server belongs to the account. The metadata lookups share request, metadata and
 * metadataOf, which turn failures and non-200 answers into null. The reporting calls go through
 * build and quietly, which drop errors. resolvePlaybackContext must get a server from the deep
 * link first, because its base and token feed both the metadata fetch and the URL, and coroutine
 * cancellation is rethrown wherever exceptions are caught.
 */
package ai.zallavel.core.media.plex

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.MediaHttpResponse
import ai.zallavel.core.pipeline.WatchProgressCache
import ai.zallavel.core.server.WatchProgressRecord
import ai.zallavel.core.tmdb.EpisodeLabel
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

/** Resolves Plex items to playable streams and reports watch progress back to the server. */
class PlexStreamResolver(
    private val transport: PlexTransport,
    private val deepLink: PlexDeepLink,
    private val tokenSync: PlexTokenSync,
    private val clientIdentifier: PlexClientIdentifier,
    private val progress: WatchProgressCache,
    private val platform: String = "Android",
    /** plex.tv's address; a setting so the start can point it elsewhere. */
    private val plexTvBaseUrl: String = "https://plex.tv",
) {
    /**
     * Every field is nullable because the metadata may lack any of them; the derived labels below
     * fall back to null instead of printing partial text.
     */
    data class MediaInfo(
        val showTitle: String?,
        val episodeTitle: String?,
        val seasonIndex: Int?,
        val episodeIndex: Int?,
    ) {
        /**
         * A label is produced only when both indices are present; a season index without an
         * episode index gives null.
         */
        val episodeLabel: String?
            get() = if (seasonIndex != null && episodeIndex != null) EpisodeLabel.display(seasonIndex, episodeIndex) else null

        /** Episode label and title joined for the player chrome. */
        val subtitle: String?
            get() {
                // With no label and the title "Pilot" this yields "Pilot"; with both present they
                // are joined by " · "; with neither it yields null rather than an empty string.
                val parts = listOfNotNull(episodeLabel, episodeTitle)
                return if (parts.isNotEmpty()) parts.joinToString(" · ") else null
            }
    }

    /**
     * duration and viewOffset are in milliseconds, matching the log line in
     * resolvePlaybackContext. id is a fresh random UUID per construction, so two contexts built
     * for the same item compare unequal, while copy() keeps the id.
     */
    data class PlaybackContext(
        val hlsURL: String,
        val ratingKey: String,
        val serverBase: String,
        val token: PlexAttributedToken,
        val machineId: String,
        val duration: Int,
        val quality: PlexPlaybackQuality,
        val viewOffset: Int,
        val mediaInfo: MediaInfo?,
        val tmdbId: Int? = null,
        val contentMediaType: String? = null,
        val contentTitle: String? = null,
        val id: String = UUID.randomUUID().toString(),
    )

    /** Build the PMS universal HLS `start.m3u8` URL. `offsetMs > 0` makes Plex start the
     *  transcode at that offset (sent in whole seconds). */
    fun hlsURL(
        ratingKey: String,
        serverBase: String,
        token: PlexAttributedToken,
        quality: PlexPlaybackQuality,
        offsetMs: Int = 0,
    ): String? {
        /**
         * An inactive transport yields no URL before any parsing happens, and
         * resolvePlaybackContext treats that like an unbuildable URL.
         */
        if (!transport.isActive) return null
        val base = trimSlash(serverBase)
        /**
         * trimSlash prevents a double slash before the path; toHttpUrlOrNull gives null for a base
         * without an http or https scheme, so a malformed server address ends in null, not an
         * exception.
         */
        val url = "$base/video/:/transcode/universal/start.m3u8".toHttpUrlOrNull() ?: return null
        /**
         * A new uppercase UUID is used as the session on every call, so each built URL names its
         * own transcode session. directPlay follows the quality, while the direct-stream flags are
         * always on.
         */
        val params = mutableListOf(
            "path" to "/library/metadata/$ratingKey",
            "protocol" to "hls",
            "directPlay" to if (quality.allowsDirectPlay) "1" else "0",
            "directStream" to "1",
            "directStreamAudio" to "1",
            "subtitles" to "auto",
            "subtitleSize" to "100",
            "maxVideoBitrate" to quality.maxBitrate.toString(),
            "videoQuality" to "100",
            "mediaBufferSize" to "50000",
            "session" to UUID.randomUUID().toString().uppercase(),
            "X-Plex-Token" to token.rawValue,
            "X-Plex-Client-Identifier" to clientIdentifier.value(),
            "X-Plex-Product" to "ZallaVel",
            "X-Plex-Platform" to platform,
        )
        /**
         * Integer division truncates: 90 500 ms sends offset 90, and an offset from 1 to 999 ms
         * sends 0. Zero or negative offsets omit the parameter.
         */
        if (offsetMs > 0) params += "offset" to (offsetMs / 1000).toString()
        val builder = url.newBuilder()
        /**
         * addQueryParameter percent-encodes each value, so the metadata path and the token survive
         * as single parameters.
         */
        params.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        return builder.build().toString()
    }

    /** Resolve a Plex item to a full playable context, or null when no server could be
     *  resolved or the HLS URL could not be built. `tmdbId` lets the locally saved progress
     *  take part in resume placement. */
    suspend fun resolvePlaybackContext(
        ratingKey: String,
        quality: PlexPlaybackQuality,
        tmdbId: Int? = null,
    ): PlaybackContext? {
        // Without a resolved server there is no base or token to query, so nothing else is
        // attempted.
        val server = deepLink.ensurePlaybackServerResolved()
        if (server == null) {
            AppLogger.warning("[PlexStreamResolver] Server resolution failed")
            return null
        }
        val serverBase = server.serverBase
        val token = server.token.rawValue
        // fetchMetadata never returns null; on failure its zero result gives a duration of 0 and a
        // server offset of 0, and playback still proceeds.
        val meta = fetchMetadata(ratingKey, serverBase, token)
        val saved = savedProgress(tmdbId, meta.mediaInfo)
        // The server offset and the time it was last viewed are weighed against the local record
        // by WatchPlacement; the result drives both the URL and the returned viewOffset.
        val viewOffset = WatchPlacement.resumeOffsetMs(meta.viewOffset, meta.lastViewedAt, saved)
        val url = hlsURL(ratingKey, server.serverBase, server.token, quality, offsetMs = viewOffset)
        if (url == null) {
            AppLogger.warning("[PlexStreamResolver] Failed to build HLS URL")
            return null
        }
        AppLogger.info("[PlexStreamResolver] Resolved playback context for ratingKey $ratingKey (duration: ${meta.duration}ms, viewOffset: ${viewOffset}ms (server ${meta.viewOffset}ms), quality: ${quality.label})")
        return PlaybackContext(
            hlsURL = url,
            ratingKey = ratingKey,
            serverBase = server.serverBase,
            token = server.token,
            machineId = server.machineId,
            duration = meta.duration,
            quality = quality,
            viewOffset = viewOffset,
            mediaInfo = meta.mediaInfo,
        )
    }

    /**
     * The locally cached progress entry for this item: per episode when season and episode
     * indices are known, otherwise per title.
     */
    private fun savedProgress(tmdbId: Int?, info: MediaInfo?): WatchProgressRecord? {
        // Without a TMDB id there is no key into the local cache, so only the server's progress
        // counts.
        if (tmdbId == null) return null
        val s = info?.seasonIndex
        val e = info?.episodeIndex
        // Season 2 episode 5 of TMDB id 1399 looks up record(1399, 2, 5); if either index is
        // missing, the title-level record(1399) is used.
        return if (s != null && e != null) progress.record(tmdbId, s, e) else progress.record(tmdbId)
    }

    /** Fetch the next-episode ratingKey for a TV show, with fallbacks for never-watched shows.
     *  Order: onDeck → first episode (allLeaves) with the given token, then the same two with the
     *  server access token when it differs, then a /children walk with the server access token.
     *  Returns null when every attempt fails. */
    suspend fun resolveOnDeckRatingKey(showRatingKey: String, serverBase: String, token: String): String? {
        val base = trimSlash(serverBase)
        // Each attempt returns at once on success, so later fallbacks only run after every earlier
        // one has yielded null.
        fetchOnDeck(showRatingKey, base, token)?.let { return it }

        AppLogger.info("[PlexStreamResolver] No on-deck for show $showRatingKey, falling back to first episode")
        fetchFirstEpisode(showRatingKey, base, token)?.let { return it }

        // Retry with the server access token.
        val serverToken = tokenSync.getServerAuthToken()
        // The retry is skipped when the server token is absent or equal to the first token, since
        // that would repeat the same two requests.
        if (serverToken != null && serverToken != token) {
            AppLogger.info("[PlexStreamResolver] Retrying episode resolution with server access token for show $showRatingKey")
            fetchOnDeck(showRatingKey, base, serverToken)?.let { return it }
            fetchFirstEpisode(showRatingKey, base, serverToken)?.let { return it }
        }

        // Last resort: walk /children.
        if (serverToken == null) {
            AppLogger.warning("[PlexStreamResolver] All episode resolution attempts failed for show $showRatingKey")
            return null
        }
        AppLogger.info("[PlexStreamResolver] Trying /children walk for show $showRatingKey")
        fetchFirstEpisodeViaChildren(showRatingKey, base, serverToken)?.let { return it }

        AppLogger.warning("[PlexStreamResolver] All episode resolution attempts failed for show $showRatingKey")
        return null
    }

    /** Fire-and-forget timeline report to PMS for the playing item. 5s timeout, errors
     *  swallowed. */
    suspend fun reportTimeline(ratingKey: String, state: String, timeMs: Int, durationMs: Int, serverBase: String, token: PlexAttributedToken) {
        // build yields null only when the base URL cannot be parsed; then nothing is sent.
        val url = build(
            "${trimSlash(serverBase)}/:/timeline",
            "ratingKey" to ratingKey,
            "key" to "/library/metadata/$ratingKey",
            "state" to state,
            "time" to timeMs.toString(),
            "duration" to durationMs.toString(),
            "X-Plex-Token" to token.rawValue,
            "X-Plex-Client-Identifier" to clientIdentifier.value(),
            "X-Plex-Product" to "ZallaVel",
        ) ?: return
        // The response is discarded, so a non-200 answer goes unnoticed by callers.
        quietly(url, timeoutSeconds = 5.0)
    }

    /** Mark a library item watched (scrobble) or unwatched (unscrobble). 5s timeout, errors
     *  swallowed. */
    suspend fun markWatched(ratingKey: String, serverBase: String, token: PlexAttributedToken) {
        // The key parameter carries the bare rating key here, unlike the timeline report, which
        // sends the full metadata path.
        val url = build(
            "${trimSlash(serverBase)}/:/scrobble",
            "identifier" to "com.plexapp.plugins.library",
            "key" to ratingKey,
            "X-Plex-Token" to token.rawValue,
        ) ?: return
        quietly(url, timeoutSeconds = 5.0)
    }

    /**
     * Same request shape as markWatched but against /:/unscrobble, with the same 5 second timeout
     * and silent failure.
     */
    suspend fun unscrobble(ratingKey: String, serverBase: String, token: PlexAttributedToken) {
        val url = build(
            "${trimSlash(serverBase)}/:/unscrobble",
            "identifier" to "com.plexapp.plugins.library",
            "key" to ratingKey,
            "X-Plex-Token" to token.rawValue,
        ) ?: return
        quietly(url, timeoutSeconds = 5.0)
    }

    /** Fetch media metadata for a ratingKey: show/episode titles, season/episode indices —
     *  feeds the player chrome. */
    suspend fun fetchMediaInfo(ratingKey: String, serverBase: String, token: String): MediaInfo? =
        fetchMetadata(ratingKey, serverBase, token).mediaInfo

    /** Whether the stored server is listed as a server among the account's plex.tv resources.
     *  Any missing token, missing server info or failed request answers false. */
    suspend fun hasHouseholdServerAccess(): Boolean {
        // Both the token and the machine id come from the token sync's fallback lookups; either
        // missing ends the check before any request.
        val token = tokenSync.bestTokenWithFallback() ?: return false
        val machineId = tokenSync.serverInfoWithFallback()?.machineId ?: return false
        val response = try {
            transport.get(
                "$plexTvBaseUrl/api/v2/resources?includeHttps=1&includeRelay=1",
                headers = mapOf(
                    "X-Plex-Token" to token,
                    "Accept" to "application/json",
                    "X-Plex-Client-Identifier" to clientIdentifier.value(),
                ),
                timeoutSeconds = 15.0,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return false
        }
        // Any status other than 200, including redirects, answers false.
        if (response.status != 200) return false
        val resources = response.jsonArray() ?: return false
        // A resource matches when its provides string contains "server" (for example
        // "client,server") and its clientIdentifier equals the stored machine id. Entries that are
        // not objects, or lack a string provides, are skipped.
        return (0 until resources.length()).any { i ->
            val resource = resources.optJSONObject(i) ?: return@any false
            (resource.opt("provides") as? String)?.contains("server") == true &&
                resource.opt("clientIdentifier") == machineId
        }
    }

    // ── Private ──────────────────────────────────────────────────────────────────────────────

    private class MetadataResult(
        val duration: Int,
        val viewOffset: Int,
        val lastViewedAt: Double?,
        val mediaInfo: MediaInfo?,
    )

    /** Single `/library/metadata/<ratingKey>` fetch, repeated once when the first attempt
     *  fails. Falls back to an all-zero result. */
    private suspend fun fetchMetadata(ratingKey: String, serverBase: String, token: String): MetadataResult {
        /**
         * Returned whenever both fetches fail or the response lists no items.
         */
        val empty = MetadataResult(0, 0, null, null)
        val url = "${trimSlash(serverBase)}/library/metadata/$ratingKey?X-Plex-Token=$token"
        /**
         * metadata returns null on an exception, a non-200 status or a missing MediaContainer or
         * Metadata, so any of these triggers the one repeat. A 200 with an empty Metadata array is
         * not retried and yields the empty result.
         */
        val list = metadata(url) ?: metadata(url)
        val item = list?.firstOrNull() ?: return empty
        val mediaInfo = MediaInfo(
            showTitle = item.opt("grandparentTitle") as? String,
            episodeTitle = item.opt("title") as? String,
            seasonIndex = intOf(item.opt("parentIndex")),
            episodeIndex = intOf(item.opt("index")),
        )
        /**
         * lastViewedAt goes through intOf, so any fractional part is dropped before widening to
         * Double.
         */
        val lastViewedAt = intOf(item.opt("lastViewedAt"))?.toDouble()
        return MetadataResult(
            duration = intOf(item.opt("duration")) ?: 0,
            viewOffset = intOf(item.opt("viewOffset")) ?: 0,
            lastViewedAt = lastViewedAt,
            mediaInfo = mediaInfo,
        )
    }

    /** The show's on-deck episode. A 404 means nothing is on deck and logs at info; other
     *  non-200 answers and a 200 without Metadata log a warning. */
    private suspend fun fetchOnDeck(showRatingKey: String, base: String, token: String): String? {
        val url = "$base/library/metadata/$showRatingKey/onDeck?X-Plex-Token=$token"
        val response = request(url) ?: return null
        if (response.status != 200) {
            // A 404 is treated as an ordinary answer for a show with nothing on deck, so it logs
            // at info rather than as a warning.
            if (response.status == 404) {
                AppLogger.info("[PlexStreamResolver] Nothing on deck for show $showRatingKey (HTTP 404)")
            } else {
                AppLogger.warning("[PlexStreamResolver] fetchOnDeck for show $showRatingKey returned HTTP ${response.status}")
            }
            return null
        }
        val metadataArray = metadataOf(response.jsonObject())
        val episode = metadataArray?.firstOrNull()
        // The rating key must be a JSON string; a numeric ratingKey counts as missing and is
        // logged as no Metadata.
        val ratingKey = episode?.opt("ratingKey") as? String
        if (ratingKey == null) {
            AppLogger.warning("[PlexStreamResolver] fetchOnDeck for show $showRatingKey: 200 OK but no Metadata in response")
            return null
        }
        AppLogger.info("[PlexStreamResolver] On-deck: ${tag(episode?.opt("parentIndex"), episode?.opt("index"))} (ratingKey $ratingKey)")
        return ratingKey
    }

    /** First episode of the show from `allLeaves`. */
    private suspend fun fetchFirstEpisode(showRatingKey: String, base: String, token: String): String? {
        // The first entry of allLeaves is taken as the first episode, so the result depends on the
        // order the server lists leaves.
        val url = "$base/library/metadata/$showRatingKey/allLeaves?X-Plex-Token=$token"
        val response = request(url) ?: return null
        if (response.status != 200) {
            AppLogger.warning("[PlexStreamResolver] fetchFirstEpisode for show $showRatingKey returned HTTP ${response.status}")
            return null
        }
        val metadataArray = metadataOf(response.jsonObject())
        val ratingKey = metadataArray?.firstOrNull()?.opt("ratingKey") as? String
        if (ratingKey == null) {
            AppLogger.warning("[PlexStreamResolver] fetchFirstEpisode for show $showRatingKey: 200 OK but no Metadata in response")
            return null
        }
        AppLogger.info("[PlexStreamResolver] First episode ratingKey: $ratingKey")
        return ratingKey
    }

    /** Walk `/library/metadata/<show>/children` to find the first episode of the first season
     *  with index ≥ 1, or of the first season listed. */
    private suspend fun fetchFirstEpisodeViaChildren(showRatingKey: String, base: String, token: String): String? {
        // Get seasons list
        val seasonsURL = "$base/library/metadata/$showRatingKey/children?X-Plex-Token=$token"
        // Null covers a failed request, a non-200 answer and a missing Metadata array; an empty
        // season list passes on and ends at the seasonRatingKey check without a log line.
        val seasons = metadata(seasonsURL)
        if (seasons == null) {
            AppLogger.warning("[PlexStreamResolver] /children for show $showRatingKey failed or returned no seasons")
            return null
        }
        // Seasons with index 0 or no index are passed over while a later one has index 1 or more:
        // indices [0, 1, 2] pick season 1, while [0] alone falls back to season 0.
        val firstRealSeason = seasons
            .firstOrNull { intOf(it.opt("index")) != null && intOf(it.opt("index"))!! >= 1 }
            ?: seasons.firstOrNull()
        val seasonRatingKey = firstRealSeason?.opt("ratingKey") as? String ?: return null

        // Get first episode of that season
        val episodesURL = "$base/library/metadata/$seasonRatingKey/children?X-Plex-Token=$token"
        // The same token is reused for the season's children, and that season's first listed
        // episode is taken.
        val episodes = metadata(episodesURL)
        val firstEpisode = episodes?.firstOrNull()
        val episodeRatingKey = firstEpisode?.opt("ratingKey") as? String
        if (episodeRatingKey == null) {
            AppLogger.warning("[PlexStreamResolver] /children for season $seasonRatingKey failed or returned no episodes")
            return null
        }

        AppLogger.info("[PlexStreamResolver] Resolved via /children walk: ${tag(firstEpisode?.opt("parentIndex"), firstEpisode?.opt("index"))} (ratingKey $episodeRatingKey)")
        return episodeRatingKey
    }

    /**
     * Uses a 10 second timeout and asks for JSON. An exception is logged, reported to the deep
     * link as a failed connection, then turned into null; non-200 responses are returned as they
     * are, for callers to judge.
     */
    private suspend fun request(url: String): MediaHttpResponse? {
        return try {
            transport.get(url, headers = mapOf("Accept" to "application/json"), timeoutSeconds = 10.0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("[PlexStreamResolver] request failed: ${e.message}")
            deepLink.connectionFailed(e)
            null
        }
    }

    private suspend fun metadata(url: String): List<JSONObject>? {
        val response = request(url) ?: return null
        // Callers cannot tell a failed request from a non-200 answer here; both become null.
        if (response.status != 200) return null
        return metadataOf(response.jsonObject())
    }

    /**
     * Missing containers give null, while entries of the Metadata array that are not objects are
     * dropped, so the list may be shorter than the array.
     */
    private fun metadataOf(json: JSONObject?): List<JSONObject>? {
        val container = json?.optJSONObject("MediaContainer") ?: return null
        val arr = container.optJSONArray("Metadata") ?: return null
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    private suspend fun quietly(url: String, timeoutSeconds: Double) {
        try {
            // No Accept header is sent and the response is neither read nor checked.
            transport.get(url, headers = emptyMap(), timeoutSeconds = timeoutSeconds)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            /* fire-and-forget */
        }
    }

    /**
     * Used by the reporting calls; the query values are percent-encoded, whereas fetchMetadata and
     * the show lookups append the token to the URL string as it is.
     */
    private fun build(base: String, vararg query: Pair<String, String>): String? {
        val url = base.toHttpUrlOrNull() ?: return null
        val builder = url.newBuilder()
        query.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        return builder.build().toString()
    }

    /**
     * Only JSON numbers convert: 12.7 gives 12, and a numeric string such as "12" gives null.
     */
    private fun intOf(value: Any?): Int? = (value as? Number)?.toInt()

    /**
     * Missing indices print as 0, so season 3 episode 7 gives "S03E07" and no indices give
     * "S00E00"; ROOT locale keeps the digits ASCII.
     */
    private fun tag(season: Any?, episode: Any?): String {
        val s = intOf(season) ?: 0
        val e = intOf(episode) ?: 0
        return String.format(java.util.Locale.ROOT, "S%02dE%02d", s, e)
    }

    /**
     * Only one trailing slash is removed: a base ending in "//" still ends in "/".
     */
    private fun trimSlash(s: String): String = s.removeSuffix("/")
}
