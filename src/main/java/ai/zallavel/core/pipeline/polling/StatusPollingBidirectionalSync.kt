package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.RadarrMovie
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.arr.SonarrSeries
import ai.zallavel.core.arr.ensureLanguageCustomFormat
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.watchlist.WatchlistService
import ai.zallavel.core.pipeline.watchlist.batchImportFromServer
import ai.zallavel.core.pipeline.watchlist.loadItems
import ai.zallavel.core.pipeline.watchlist.removeFromWatchlist
import ai.zallavel.core.pipeline.watchlist.retryFailedDeletions
import ai.zallavel.core.pipeline.watchlist.retryFailedExternalDeletions
import ai.zallavel.core.pipeline.watchlist.syncItemsToSettings
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.getNormalizedLanguageCode
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Replaces the item with [id] by the result of [transform] and returns the new item,
 * or null when no item has that id.
 */
private fun WatchlistService.replaceItem(id: UUID, transform: (WatchlistItem) -> WatchlistItem): WatchlistItem? {
    val index = items.indexOfFirst { it.id == id }
    if (index < 0) return null
    val updated = transform(items[index])
    // The list is copied and reassigned rather than changed in place, so anyone holding the
    // previous `items` list keeps seeing it unchanged.
    items = items.toMutableList().also { it[index] = updated }
    return updated
}

/** Best-effort CloudKit save: failures are ignored, cancellation is propagated. */
private suspend fun StatusPollingService.saveIgnoringFailure(item: WatchlistItem) {
    try {
        watchlistCloudKitManager.save(item)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
    }
}

// region Anime Connection Re-enforcement

/**
 * Re-enforces anime tagging on all connected Sonarr series when the effective
 * anime preference differs from the one last enforced.
 */
internal suspend fun StatusPollingService.enforceAnimeTagging() {
    val conn = watchlistService.watchlistSettings.realSonarrConnection ?: return
    if (!conn.isConnected) return
    val currentPref = conn.effectiveAnimePreference

    // An unset last preference counts as empty.
    if (currentPref == (lastEnforcedAnimePreference ?: "")) {
        return  // Nothing changed since the last successful enforcement — skip.
    }

    // If tagging throws, the preference below is not recorded, and the next poll retries
    // enforcement.
    sonarrService.tagAllAnimeSeriesForPreference(conn, conn.effectiveAnimePreference)
    // Only persist the preference AFTER enforcement completes.
    lastEnforcedAnimePreference = currentPref
}

/** Ensures the language custom format on Radarr for the preferred audio language. */
internal suspend fun StatusPollingService.enforceLanguageCustomFormat() {
    val conn = watchlistService.watchlistSettings.realRadarrConnection ?: return
    if (!conn.isConnected) return
    val preferredLang = settings.preferredAudioLanguage
    if (preferredLang.isEmpty()) return
    // Only re-enforce if the preference changed
    if (preferredLang == lastEnforcedLanguageFormat) return

    radarrService.ensureLanguageCustomFormat(
        conn.serverURL, conn.id, preferredLang,
    )
    // Recorded only after `ensureLanguageCustomFormat` returns; a throw leaves the old value, so
    // the next poll retries.
    lastEnforcedLanguageFormat = preferredLang
}

/**
 * Scans series watchlist items and re-classifies them as "anime" when TMDB
 * detection confirms it.
 *
 * Only upgrades series → anime; items are never moved back from anime here.
 *
 * Uses [confirmedNonAnimeTmdbIds] to skip items already verified as non-anime,
 * avoiding repeated TMDB API calls.
 */
internal suspend fun StatusPollingService.reclassifyAnimeItems() {
    val client = tmdbClient ?: return

    val seriesItems = watchlistService.items.filter { item ->
        item.mediaType == MediaType.series
            && item.tmdbId > 0
            && item.tmdbId !in confirmedNonAnimeTmdbIds
    }
    if (seriesItems.isEmpty()) return

    var reclassifiedCount = 0
    for (item in seriesItems) {
        val isAnime = SonarrService.detectAnime(
            item.tmdbId,
            tvAnimeFacts(client),
        )

        if (!isAnime) {
            // Mark as confirmed non-anime so we skip on future polls
            confirmedNonAnimeTmdbIds = confirmedNonAnimeTmdbIds + item.tmdbId
            continue
        }

        // TMDB confirms this is anime → update in-place
        val updated = watchlistService.replaceItem(item.id) {
            it.copy(mediaType = MediaType.anime)
        }
        if (updated != null) {
            // Settings are synced once per reclassified item, not once after the loop.
            watchlistService.syncItemsToSettings()
            saveIgnoringFailure(updated)
            reclassifiedCount++
            ai.zallavel.core.logging.AppLogger.info(
                "Anime reclassification: '${item.title}' (tmdb:${item.tmdbId}) changed from series → anime"
            )
        }
    }

    if (reclassifiedCount > 0) {
        ai.zallavel.core.logging.AppLogger.info(
            "Anime reclassification: reclassified $reclassifiedCount item(s) from series → anime"
        )
    }
}

// endregion

// region Original Language Protection

/**
 * The item's original language as resolved from TMDB, or null when no answer is available.
 * When the answer changes the item's stored fact, the item is synced to settings and saved.
 */
internal suspend fun StatusPollingService.tmdbOriginalLanguage(item: WatchlistItem): String? {
    val resolved = originalLanguages.resolve(item.tmdbId, item.mediaType, tmdbClient)
    if (resolved != null && recordOriginalLanguage(resolved, item.id)) {
        watchlistService.syncItemsToSettings()
        // The item is re-read after `recordOriginalLanguage` replaced it, so the corrected copy is
        // saved, not the stale `item` argument.
        watchlistService.items.firstOrNull { it.id == item.id }?.let { saved ->
            saveIgnoringFailure(saved)
        }
    }
    return resolved
}

/**
 * Converge an item's stored `originalLanguage` fact to [language]. Returns true when the
 * fact changed; syncing and saving are left to the caller.
 */
internal fun StatusPollingService.recordOriginalLanguage(language: String, on: UUID): Boolean {
    // Nothing to record when the item is no longer in the watchlist.
    val item = watchlistService.items.firstOrNull { it.id == on } ?: return false
    // Only the stored value is normalized, so `language` must already be a normalized code.
    // Otherwise this never matches and the fact is rewritten on every call.
    if (item.originalLanguage?.let { getNormalizedLanguageCode(it) } == language) return false
    val previous = item.originalLanguage ?: "none"
    // The result is ignored because the item was found just above, with no suspension in between.
    watchlistService.replaceItem(on) { it.copy(originalLanguage = language) }
    ai.zallavel.core.logging.AppLogger.info("Original language: '${item.title}' corrected from $previous to $language (TMDB)")
    return true
}

/**
 * Resolves the original language from TMDB for every item that has no answer yet,
 * records the corrections, then syncs and saves the corrected items.
 */
internal suspend fun StatusPollingService.verifyOriginalLanguages() {
    val client = tmdbClient ?: return
    val unanswered = watchlistService.items.filter { item ->
        item.tmdbId > 0 && !originalLanguages.hasAnswer(item.tmdbId, item.mediaType)
    }
    if (unanswered.isEmpty()) return

    val corrected = mutableListOf<UUID>()
    for (item in unanswered) {
        val resolved = originalLanguages.resolve(item.tmdbId, item.mediaType, client)
            ?: continue // No answer from TMDB: leave the item as it is.
        // Corrections are only collected here; syncing happens once after the loop rather than per
        // item.
        if (recordOriginalLanguage(resolved, item.id)) corrected.add(item.id)
    }
    if (corrected.isEmpty()) return

    watchlistService.syncItemsToSettings()
    for (id in corrected) {
        // An item removed while TMDB was being queried is skipped rather than saved.
        watchlistService.items.firstOrNull { it.id == id }?.let { item ->
            saveIgnoringFailure(item)
        }
    }
    ai.zallavel.core.logging.AppLogger.info("Original language: corrected ${corrected.size} of ${unanswered.size} item(s) to TMDB's")
}

// endregion

// region Library Sync (Radarr/Sonarr → Watchlist)

/**
 * Scans connected Radarr and Sonarr servers for media that isn't in our watchlist yet
 * and imports it, comparing against the existing watchlist by TMDB/TVDB ID.
 *
 * Imported items are marked with addedByDisplayName = "Server Sync"; only items carrying
 * that marker are removed when they disappear from the server.
 *
 * Gated by per-connection syncLibraryToWatchlist setting (defaults to true; only
 * explicit false disables sync).
 */
internal suspend fun StatusPollingService.syncLibraryToWatchlist() {
    AppLogger.infoOnce("lib-sync-start", "Library sync: starting Radarr/Sonarr → watchlist sync")

    // Refresh watchlist items and dismissed keys before running import,
    // so that dismissed items are excluded.
    watchlistService.loadItems()
    AppLogger.debugOnce("lib-sync-keys-refreshed", "Library sync: watchlist & dismissed keys refreshed before import")

    val ps = watchlistService.watchlistSettings

    // When this is the first sync for either service, suppress CloudKit event saves
    // until the next poll clears the suppression.
    val isFirstRadarrSync = lastRadarrHistoryDate == StatusPollingService.DISTANT_PAST
    val isFirstSonarrSync = lastSonarrHistoryDate == StatusPollingService.DISTANT_PAST
    if (isFirstRadarrSync || isFirstSonarrSync) {
        pipelineEngine.suppressCloudKitEventSaves = true
        clearCloudKitSuppressionAfterNextPoll = true
        AppLogger.info("Library sync: first sync detected — CloudKit pipeline event saves suppressed until Plex reconciliation completes")
    }

    // Radarr sync

    val radarrConn = ps.realRadarrConnection
    // A null `syncLibraryToWatchlist` counts as enabled; only an explicit false skips the sync.
    if (radarrConn != null && radarrConn.isConnected && (radarrConn.syncLibraryToWatchlist ?: true)) {
        try {
            val radarrMovies = radarrService.fetchAllMovies(radarrConn)
            val radarrServerTmdbIds = radarrMovies.map { it.tmdbId }.toSet()
            // Only movie items are compared, so a series or anime item with the same TMDB id does
            // not block a movie import.
            val existingRadarrTmdbIds = watchlistService.items
                .filter { it.mediaType == MediaType.movie }
                .map { it.tmdbId }.toSet()
            val newMovies = radarrMovies.filter {
                it.tmdbId !in existingRadarrTmdbIds
                    && !ps.isSyncItemDismissedForServerImport(it.tmdbId, "movie")
            }

            AppLogger.infoOnce("lib-sync-radarr", "Library sync: Radarr has ${radarrMovies.size} movie(s), ${existingRadarrTmdbIds.size} already in watchlist, ${newMovies.size} new")
            // Re-attach the Radarr id to existing movie items that are missing it,
            // matched by TMDB id. The first Radarr movie per TMDB id wins.
            val radarrMoviesByTmdbId = LinkedHashMap<Int, RadarrMovie>()
            for (movie in radarrMovies) {
                // `putIfAbsent` keeps the first Radarr movie for each TMDB id. For example, with
                // two movies sharing TMDB id 10, the earlier one in the list supplies `radarrId`.
                radarrMoviesByTmdbId.putIfAbsent(movie.tmdbId, movie)
            }
            // A snapshot is iterated, because `replaceItem` reassigns `watchlistService.items`
            // inside the loop.
            val healedRadarrTitles = watchlistService.items.toList()
                .filter { it.mediaType == MediaType.movie && it.radarrId == null }
                .mapNotNull { candidate ->
                    val server = radarrMoviesByTmdbId[candidate.tmdbId] ?: return@mapNotNull null
                    val healed = watchlistService.replaceItem(candidate.id) { it.copy(radarrId = server.id) }
                        ?: return@mapNotNull null
                    // The save runs in `scope` and is not awaited, so the sync continues without
                    // waiting on CloudKit.
                    scope.launch { saveIgnoringFailure(healed) }
                    healed.title
                }
            if (healedRadarrTitles.isNotEmpty()) {
                AppLogger.info("Library sync: re-attached Radarr id for ${healedRadarrTitles.size} item(s): ${healedRadarrTitles.joinToString(", ")}")
            }

            // Protect synced movies from stale deletion if Radarr returns no movies.
            // Only applies to items with addedByDisplayName == "Server Sync" (our sync marker).
            val syncedRadarrItems = watchlistService.items.filter {
                it.mediaType == MediaType.movie && it.addedByDisplayName == "Server Sync"
            }
            // An empty response while synced movies exist is treated as suspect: stale removal is
            // skipped for this run. With no synced items, nothing could be removed anyway, so the
            // else branch runs.
            if (radarrMovies.isEmpty() && syncedRadarrItems.isNotEmpty()) {
                radarrProtectionActive = true
                AppLogger.warning("Library sync protection: Radarr returned 0 movies but ${syncedRadarrItems.size} synced movie(s) exist. Stale deletion PAUSED.")
                updateAggregateProtection()
                sendLibrarySyncProtectionNotification()
            } else {
                if (radarrProtectionActive) {
                    radarrProtectionActive = false
                    AppLogger.info("Library sync protection: Radarr now has ${radarrMovies.size} movie(s) — protection disarmed")
                    updateAggregateProtection()
                }

                // Remove stale synced movies no longer in Radarr
                val staleRadarrItems = syncedRadarrItems.filter { it.tmdbId !in radarrServerTmdbIds }
                for (staleItem in staleRadarrItems) {
                    watchlistService.removeFromWatchlist(staleItem)
                    AppLogger.info("Library sync: removed '${staleItem.title}' from watchlist (no longer in Radarr)")
                }
            }

            if (newMovies.isNotEmpty()) {
                val titles = newMovies.joinToString(", ") { it.title }
                AppLogger.info("Library sync: importing ${newMovies.size} movie(s) from Radarr: $titles")

                val ownerId = householdManager.userId
                val radarrItems = newMovies.map { movie ->
                    // Use a pending source attribution when present, otherwise Radarr.
                    val sourceAttribution = ps.consumeSourceAttribution(movie.tmdbId, "movie")
                        ?: "radarr"
                    WatchlistItem(
                        tmdbId = movie.tmdbId,
                        title = movie.title,
                        year = movie.year,
                        posterPath = movie.tmdbPosterPath,
                        mediaType = MediaType.movie,
                        addedByUserId = ownerId,
                        addedByDisplayName = "Server Sync",
                        sourceLabel = sourceAttribution,
                        originalLanguage = movie.originalLanguage?.isoCode,
                    ).apply {
                        radarrId = movie.id
                        // Movies already downloaded on Radarr start as downloaded; all others
                        // start as requested.
                        status = if (movie.isDownloaded) WatchlistStatus.downloaded else WatchlistStatus.requested
                        dateStatusChanged = now()
                    }
                }
                watchlistService.batchImportFromServer(radarrItems)
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A Radarr failure is logged and swallowed, so the Sonarr sync below still runs.
            AppLogger.warning("Radarr library sync failed: ${e.localizedDescriptionText()}")
        }
    } else if (radarrConn == null) {
        AppLogger.debug("Library sync: Radarr not configured, skipping")
    } else if (!radarrConn.isConnected) {
        AppLogger.debug("Library sync: Radarr not connected, skipping")
    } else {
        // isConnected == true but syncLibraryToWatchlist == false
        AppLogger.debug("Library sync: Radarr syncLibraryToWatchlist disabled, skipping")
    }

    // Sonarr sync
    val sonarrConn = ps.realSonarrConnection
    if (sonarrConn != null && sonarrConn.isConnected && (sonarrConn.syncLibraryToWatchlist ?: true)) {
        try {
            val sonarrSeries = sonarrService.fetchAllSeries(sonarrConn)
            val sonarrServerTvdbIds = sonarrSeries.map { it.tvdbId }.toSet()
            val sonarrServerTmdbIds = sonarrSeries.mapNotNull { it.tmdbId }.toSet()
            val existingSonarrTvdbIds = watchlistService.items
                .filter { it.mediaType == MediaType.series || it.mediaType == MediaType.anime }
                .mapNotNull { it.tvdbId }.toSet()
            val existingSonarrTmdbIds = watchlistService.items
                .filter { it.mediaType == MediaType.series || it.mediaType == MediaType.anime }
                .map { it.tmdbId }.toSet()
            // A series counts as new only when neither its TVDB nor its TMDB id is already in the
            // watchlist. `!= true` makes a null `tmdbId` count as "not present" and "not
            // dismissed".
            val newSeries = sonarrSeries.filter {
                it.tvdbId !in existingSonarrTvdbIds
                    && it.tmdbId?.let { id -> id in existingSonarrTmdbIds } != true
                    && it.tmdbId?.let { id -> ps.isSyncItemDismissedForServerImport(id, "show") } != true
                    && !ps.isSyncItemDismissedByTvdbForServerImport(it.tvdbId, "show")
            }

            // The "already in watchlist" count shows TVDB ids only, so it can differ from the
            // number of skipped series.
            AppLogger.infoOnce("lib-sync-sonarr", "Library sync: Sonarr has ${sonarrSeries.size} series, ${existingSonarrTvdbIds.size} already in watchlist, ${newSeries.size} new")
            // Re-attach the Sonarr id to existing series items that are missing it.
            // Match by TVDB, falling back to TMDB; the first Sonarr series per id wins.
            val sonarrSeriesByTvdbId = HashMap<Int, SonarrSeries>()
            val sonarrSeriesByTmdbId = HashMap<Int, SonarrSeries>()
            for (series in sonarrSeries) {
                sonarrSeriesByTvdbId.putIfAbsent(series.tvdbId, series)
                series.tmdbId?.let { sonarrSeriesByTmdbId.putIfAbsent(it, series) }
            }
            val healedSonarrTitles = watchlistService.items.toList()
                .filter { (it.mediaType == MediaType.series || it.mediaType == MediaType.anime) && it.sonarrId == null }
                .mapNotNull { candidate ->
                    val server = candidate.tvdbId?.let { sonarrSeriesByTvdbId[it] }
                        ?: sonarrSeriesByTmdbId[candidate.tmdbId]
                        ?: return@mapNotNull null
                    val healed = watchlistService.replaceItem(candidate.id) { it.copy(sonarrId = server.id) }
                        ?: return@mapNotNull null
                    scope.launch { saveIgnoringFailure(healed) }
                    healed.title
                }
            if (healedSonarrTitles.isNotEmpty()) {
                AppLogger.info("Library sync: re-attached Sonarr id for ${healedSonarrTitles.size} item(s): ${healedSonarrTitles.joinToString(", ")}")
            }

            // Protect synced series from stale deletion if Sonarr returns no series.
            // Only applies to items with addedByDisplayName == "Server Sync" (our sync marker).
            val syncedSonarrItems = watchlistService.items.filter {
                (it.mediaType == MediaType.series || it.mediaType == MediaType.anime) && it.addedByDisplayName == "Server Sync"
            }
            if (sonarrSeries.isEmpty() && syncedSonarrItems.isNotEmpty()) {
                sonarrProtectionActive = true
                AppLogger.warning("Library sync protection: Sonarr returned 0 series but ${syncedSonarrItems.size} synced series exist. Stale deletion PAUSED.")
                updateAggregateProtection()
                sendLibrarySyncProtectionNotification()
            } else {
                if (sonarrProtectionActive) {
                    sonarrProtectionActive = false
                    AppLogger.info("Library sync protection: Sonarr now has ${sonarrSeries.size} series — protection disarmed")
                    updateAggregateProtection()
                }

                // Remove stale synced series no longer in Sonarr:
                // neither the tvdbId nor the tmdbId is known to the server.
                val staleSonarrItems = syncedSonarrItems.filter {
                    (it.tvdbId ?: -1) !in sonarrServerTvdbIds && it.tmdbId !in sonarrServerTmdbIds
                }
                for (staleItem in staleSonarrItems) {
                    watchlistService.removeFromWatchlist(staleItem)
                    AppLogger.info("Library sync: removed '${staleItem.title}' from watchlist (no longer in Sonarr)")
                }
            }

            if (newSeries.isNotEmpty()) {
                val titles = newSeries.joinToString(", ") { it.title }
                AppLogger.info("Library sync: importing ${newSeries.size} series from Sonarr: $titles")

                val ownerId = householdManager.userId
                val sonarrItems = newSeries.map { series ->
                    val seriesTmdbId = series.tmdbId ?: 0
                    val client = tmdbClient
                    // TMDB anime detection when possible; Sonarr's seriesType is the fallback.
                    val mediaType = if (client != null && seriesTmdbId > 0) {
                        val isAnime = SonarrService.detectAnime(seriesTmdbId, tvAnimeFacts(client))
                        if (isAnime) MediaType.anime
                        else if (series.seriesType == "anime") MediaType.anime else MediaType.series
                    } else {
                        if (series.seriesType == "anime") MediaType.anime else MediaType.series
                    }
                    // Use a pending source attribution when present, otherwise Sonarr.
                    val sourceAttribution = (if (seriesTmdbId > 0) ps.consumeSourceAttribution(seriesTmdbId, "show") else null)
                        ?: "sonarr"
                    WatchlistItem(
                        tmdbId = seriesTmdbId,
                        title = series.title,
                        year = series.year,
                        posterPath = series.tmdbPosterPath,
                        mediaType = mediaType,
                        addedByUserId = ownerId,
                        addedByDisplayName = "Server Sync",
                        sourceLabel = sourceAttribution,
                        originalLanguage = series.originalLanguage?.isoCode,
                    ).apply {
                        tvdbId = series.tvdbId
                        sonarrId = series.id
                        alternateTitles = series.alternateTitles?.map { it.title } ?: emptyList()
                        // Series always start as requested, whatever their download state on
                        // Sonarr.
                        status = WatchlistStatus.requested
                        dateStatusChanged = now()
                    }
                }
                watchlistService.batchImportFromServer(sonarrItems)
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            AppLogger.warning("Sonarr library sync failed: ${e.localizedDescriptionText()}")
        }
    } else if (sonarrConn == null) {
        AppLogger.debug("Library sync: Sonarr not configured, skipping")
    } else if (!sonarrConn.isConnected) {
        AppLogger.debug("Library sync: Sonarr not connected, skipping")
    } else {
        // isConnected == true but syncLibraryToWatchlist == false
        AppLogger.debug("Library sync: Sonarr syncLibraryToWatchlist disabled, skipping")
    }

    // On the first sync, advance the history high-water marks of connected
    // services to the current time.
    val now = this.now()
    // The mark advances even if the Radarr fetch above failed, because that error was caught. It
    // stays `DISTANT_PAST` only when Radarr is not connected, in which case the next call again
    // counts as a first sync.
    if (isFirstRadarrSync) {
        val radarrConn = ps.realRadarrConnection
        if (radarrConn?.isConnected == true) {
            lastRadarrHistoryDate = now
            AppLogger.info("Library sync: advanced Radarr history high-water mark to now (first sync)")
        }
    }
    if (isFirstSonarrSync) {
        // Connection state is read again here rather than reusing `sonarrConn` from above.
        val sonarrConn = ps.realSonarrConnection
        if (sonarrConn?.isConnected == true) {
            lastSonarrHistoryDate = now
            AppLogger.info("Library sync: advanced Sonarr history high-water mark to now (first sync)")
        }
    }

    // Retry pending deletions from previous sync cycles
    watchlistService.retryFailedDeletions()

    // Retry pending external deletions from previous cycles
    watchlistService.retryFailedExternalDeletions()

    AppLogger.debugOnce("lib-sync-completed", "Library sync: completed")
}

// endregion
