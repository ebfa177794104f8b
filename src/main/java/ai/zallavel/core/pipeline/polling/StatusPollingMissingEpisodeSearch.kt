/*
 * Runs two periodic jobs for StatusPollingService: a throttled scan that asks Sonarr to search for
 * aired, monitored episodes that have no file, and a probe of the Radarr and Sonarr connections.
 * The scan relies on state kept on the service. missingSearchedEpisodes acts as a per-episode
 * cooldown cache, plexConfirmedEpisodes as a skip set, and a last-run timestamp is stored in
 * defaults, so each run sees what earlier runs recorded. Episode data flows from Sonarr series and
 * episode lists, through filters, into a capped list that is searched in batches with pauses
 * between them. Every catch of Exception first rethrows cancellation, so a cancelled coroutine is
 * not logged as an ordinary failure.
 */
package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * kotlinx.coroutines.CancellationException is an alias of this JVM type, so coroutine cancellation
 * caught by a broad catch is thrown on here instead of being handled as an error.
 */
private fun Throwable.rethrowIfCancellationMissing() {
    if (this is CancellationException) throw this
}

// Persisted timestamp of the last completed missing episode search; DISTANT_PAST when never run.
private var StatusPollingService.lastMissingEpisodeSearchDate: Instant
    get() {
        // Long.MIN_VALUE marks a key that was never written, which keeps it apart from any real
        // epoch-millisecond value.
        val millis = defaults.getLong("lastMissingEpisodeSearchDate", Long.MIN_VALUE)
        return if (millis == Long.MIN_VALUE) StatusPollingService.DISTANT_PAST else Instant.ofEpochMilli(millis)
    }
    set(value) {
        // The time is stored as epoch milliseconds, so any sub-millisecond part is dropped.
        defaults.edit().putLong("lastMissingEpisodeSearchDate", value.toEpochMilli()).commit()
    }

/**
 * Daily missing episode search: at most once per 24 hours, fetches all monitored Sonarr series,
 * finds aired episodes without files, skips those already confirmed on Plex, searched within the
 * last 24 hours or watched according to the server, then triggers Sonarr search for the rest in batches.
 */
internal suspend fun StatusPollingService.searchMissingEpisodes() {
    if (!settings.missingEpisodeSearchEnabled) return
    val connections = watchlistService.watchlistSettings
    val sonarrConn = connections.realSonarrConnection ?: return
    if (!sonarrConn.isConnected) return

    // Once-per-day throttle
    val lastRun = lastMissingEpisodeSearchDate
    // Whole seconds are turned into hours. A run 23h59m ago gives about 23.98, which is under 24,
    // so the scan returns here.
    val hoursSinceLastRun = java.time.Duration.between(lastRun, now()).seconds.toDouble() / 3600
    if (hoursSinceLastRun < 24) return

    AppLogger.info("Daily missing episode search: starting scan of monitored Sonarr series")

    // Prune stale search cache entries (older than 48 hours)
    val pruneThreshold = now().minusSeconds(172800L)
    val beforeCount = missingSearchedEpisodes.size
    missingSearchedEpisodes = missingSearchedEpisodes.filterValues { it.isAfter(pruneThreshold) }
    if (missingSearchedEpisodes.size < beforeCount) {
        val pruned = beforeCount - missingSearchedEpisodes.size
        AppLogger.debug("Daily missing episode search: pruned $pruned stale entry/entries from search cache")
        persistMissingSearchedEpisodes()
    }

    // Fetch server-side watched episodes for cross-referencing
    val serverWatchedEpisodeKeys: Set<String> = try {
        val fetched = watchedStatusServerClient.fetchWatchedEpisodeKeys()
        if (fetched.isNotEmpty()) {
            AppLogger.info("Daily missing episode search: loaded ${fetched.size} server-side watched episode key(s)")
        }
        fetched
    } catch (e: Exception) {
        e.rethrowIfCancellationMissing()
        AppLogger.warning("Daily missing episode search: failed to fetch watched episodes from server, continuing without: ${e.localizedDescriptionText()}")
        emptySet()
    }

    // The cap of 50 limits how many episodes are collected in each run. With batches of 5 that is
    // at most 10 search calls, 3 seconds apart.
    val maxEpisodesPerCycle = 50
    val batchSize = 5
    val delayBetweenBatchesMs = 3000L

    try {
        // Step 1: Fetch all Sonarr series
        val allSeries = sonarrService.fetchAllSeries(sonarrConn)
        val monitoredSeries = allSeries.filter { it.monitored }

        // Build a Sonarr series ID → TMDB ID map for server-side watched checks
        val sonarrIdToTmdbId = allSeries
            .filter { it.tmdbId != null }
            .associate { it.id to it.tmdbId!! }

        // Step 2: Collect missing episodes for aired content
        val missing = mutableListOf<MissingEpisode>()
        var seriesWithMissing = 0
        val nowInstant = now()

        for (series in monitoredSeries) {
            // Cancellation is checked before each series, because each series costs one network
            // fetch.
            if (!currentCoroutineContext().isActive) break
            if (missing.size >= maxEpisodesPerCycle) break

            val episodes = try {
                sonarrService.fetchEpisodes(series.id, sonarrConn)
            } catch (e: Exception) { e.rethrowIfCancellationMissing(); continue }

            var seriesHasMissing = false
            for (ep in episodes) {
                if (missing.size >= maxEpisodesPerCycle) break

                // A null hasFile counts as missing, while monitored must be explicitly true.
                // Season 0 is always excluded.
                val isMissing = ep.hasFile != true && ep.monitored == true && ep.seasonNumber > 0
                if (!isMissing) continue

                val airDateStr = ep.airDateUtc ?: continue
                val airDate = parseHistoryDate(airDateStr) ?: continue
                // An air time equal to the scan start counts as unaired.
                if (!airDate.isBefore(nowInstant)) continue // Skip unaired episodes

                // Check 1: Already on Plex
                val dedupKey = StatusPollingService.plexGateKey(series.id, ep.seasonNumber, ep.episodeNumber)
                if (plexConfirmedEpisodes.contains(dedupKey)) continue

                // Cooldown: skip if searched in last 24 hours
                val lastSearched = missingSearchedEpisodes[dedupKey]
                // 86400 seconds is 24 hours. An episode searched 23 hours ago is skipped; one
                // searched 25 hours ago is queued again.
                if (lastSearched != null && java.time.Duration.between(lastSearched, nowInstant).seconds < 86400) continue

                // Check 2: Already watched according to the server
                val tmdbId = sonarrIdToTmdbId[series.id]
                if (tmdbId != null) {
                    // The key is built with twoDigits for season and episode, and it must match
                    // the format of the keys returned by fetchWatchedEpisodeKeys for this skip to
                    // take effect.
                    val serverKey = "$tmdbId-S${twoDigits(ep.seasonNumber)}E${twoDigits(ep.episodeNumber)}"
                    if (serverWatchedEpisodeKeys.contains(serverKey)) continue
                }

                missing.add(MissingEpisode(
                    sonarrEpisodeId = ep.id,
                    sonarrSeriesId = series.id,
                    seriesTitle = series.title,
                    season = ep.seasonNumber,
                    episode = ep.episodeNumber
                ))
                seriesHasMissing = true
            }
            if (seriesHasMissing) seriesWithMissing++
        }

        // An empty result still stamps the run time, so the next scan waits a full 24 hours.
        if (missing.isEmpty()) {
            AppLogger.info("Daily missing episode search: no missing aired episodes found across ${monitoredSeries.size} monitored series")
            lastMissingEpisodeSearchDate = now()
            return
        }

        // Summarize by series
        val seriesSummary = mutableMapOf<String, Int>()
        for (ep in missing) {
            seriesSummary[ep.seriesTitle] = (seriesSummary[ep.seriesTitle] ?: 0) + 1
        }
        val summaryStr = seriesSummary.entries
            .sortedBy { it.key }
            .joinToString(", ") { "${it.key} (${it.value})" }
        AppLogger.info("Daily missing episode search: found ${missing.size} missing episode(s) across $seriesWithMissing series — $summaryStr")

        // Step 3: Trigger Sonarr search in batches
        var searchedCount = 0
        val batches = missing.chunked(batchSize)
        // This working copy is published after each successful batch, so cooldowns from a run that
        // stops partway are still kept in memory. Episodes from a failed batch get no entry and
        // can be searched again in the next run.
        val searched = missingSearchedEpisodes.toMutableMap()

        for (batch in batches) {
            if (!currentCoroutineContext().isActive) break

            val ids = batch.map { it.sonarrEpisodeId }
            try {
                sonarrService.triggerBatchEpisodeSearch(ids, sonarrConn)
                searchedCount += ids.size
                for (ep in batch) {
                    val key = StatusPollingService.plexGateKey(ep.sonarrSeriesId, ep.season, ep.episode)
                    // Every batch is stamped with the scan start time, not the time its search
                    // ran.
                    searched[key] = nowInstant
                }
                missingSearchedEpisodes = searched.toMap()
            } catch (e: Exception) {
                e.rethrowIfCancellationMissing()
                AppLogger.warning("Daily missing episode search: batch search failed — ${e.localizedDescriptionText()}")
            }

            // Rate-limit between batches
            if (searchedCount < missing.size) {
                try { delay(delayBetweenBatchesMs) } catch (ignored: CancellationException) {}
            }
        }

        AppLogger.info("Daily missing episode search: triggered search for $searchedCount of ${missing.size} missing episode(s)")
        // If every batch failed, the run time is not stamped, so the next poll tries the scan
        // again instead of waiting 24 hours.
        if (searchedCount > 0) {
            persistMissingSearchedEpisodes()
            lastMissingEpisodeSearchDate = now()
        }
    } catch (e: Exception) {
        // A failure in the series fetch or anywhere else in the scan also leaves the run time
        // unchanged.
        e.rethrowIfCancellationMissing()
        AppLogger.warning("Daily missing episode search failed: ${e.localizedDescriptionText()}")
    }
}

/**
 * Checks whether a connection's API key authenticates against `GET /api/v3/system/status`.
 * Any HTTP 2xx response counts as reachable.
 */
private suspend fun StatusPollingService.systemStatusReachable(serverURL: String, apiKey: String): Boolean {
    // The path is appended straight to serverURL. A URL that cannot be parsed returns false
    // without sending a request.
    val url = "$serverURL/api/v3/system/status".toHttpUrlOrNull() ?: return false
    val request = Request.Builder()
        .url(url)
        .header("X-Api-Key", apiKey)
        .get()
        .build()
    val client = reachabilitySession
    return withContext(Dispatchers.IO) {
        // execute blocks, so it runs on the IO dispatcher, and use closes the response. A 401
        // returns false, while I/O exceptions pass to the caller's catch.
        client.newCall(request).execute().use { response -> response.code in 200..299 }
    }
}

/**
 * Demo mode marks both services reachable without any network call and returns before the
 * blocked-format loading. A connection that is absent or not connected leaves its flag at its
 * previous value.
 */
internal suspend fun StatusPollingService.checkIntegrationReachability() {
    if (settings.isDemoMode) {
        radarrReachable = true
        sonarrReachable = true
        return
    }
    val connections = watchlistService.watchlistSettings
    val radarrConn = connections.realRadarrConnection
    if (radarrConn != null && radarrConn.isConnected) {
        radarrReachable = try {
            val apiKey = radarrService.getAPIKey(radarrConn.id)
            systemStatusReachable(radarrConn.serverURL, apiKey)
        } catch (e: Exception) { e.rethrowIfCancellationMissing(); false }
    }
    val sonarrConn = connections.realSonarrConnection
    if (sonarrConn != null && sonarrConn.isConnected) {
        sonarrReachable = try {
            val apiKey = sonarrService.getAPIKey(sonarrConn.id)
            systemStatusReachable(sonarrConn.serverURL, apiKey)
        } catch (e: Exception) { e.rethrowIfCancellationMissing(); false }
    }

    // Lazy load blocked release format names
    ensureBlockedReleaseFormats(BlockedFormatService.RADARR)
    // The formats are loaded for both services whatever the probes returned.
    ensureBlockedReleaseFormats(BlockedFormatService.SONARR)
}
