package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.arr.IntegrationError
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.OrgoNetworkException
import ai.zallavel.core.pipeline.ArrUnreachableWait
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.polling.pollSoon
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.RenameSome
import ai.zallavel.core.tmdb.TMDBClientProtocol
import java.io.IOException
import java.net.MalformedURLException
import java.net.ProtocolException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.flow.update

/**
 * For a series that already exists in Sonarr: store its Sonarr ID on the item,
 * re-enable monitoring, re-monitor the episodes and then unmonitor the
 * Plex-owned episodes again. Best-effort: failures are only logged.
 */
private suspend fun WatchlistService.enableExistingSonarrSeries(item: WatchlistItem) {
    val connection = watchlistSettings.realSonarrConnection ?: return
    if (!connection.isConnected) return
    try {
        val existingSonarrId = sonarrService.findSeriesId(item.tmdbId, connection) ?: return
        var updated: WatchlistItem? = null
        // The closure assigns updated, but the returned list is only stored when the update
        // commits; if it retries, the last run wins, so updated always matches the stored list. A
        // missing item (index -1) leaves the list unchanged and skips the save.
        _items.update { items ->
            val idx = items.indexOfFirst { it.id == item.id }
            if (idx < 0) {
                updated = null
                items
            } else {
                val m = items[idx].copy().also { it.sonarrId = existingSonarrId }
                updated = m
                items.toMutableList().also { it[idx] = m }
            }
        }
        // Settings and the CloudKit save run only when the item was still in the list.
        updated?.let { syncItemsToSettings(); cloudKitManager.debouncedSave(it) }
        sonarrService.enableSeriesMonitoring(existingSonarrId, connection)
        // Also monitor the individual episodes, not just the season flag.
        sonarrService.remonitorAllEpisodes(existingSonarrId, connection)
        // Unmonitor the Plex-owned episodes again after the monitor-all above.
        unmonitorPlexEpisodesAfterAdd(item, existingSonarrId, connection)
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the catch-all so a cancelled coroutine is never
        // swallowed as a logged failure.
        throw e
    } catch (e: Exception) {
        // Best-effort — never fail the add-existing path over this.
        AppLogger.warning("⚠️ Could not enable monitoring for ${item.title}: ${WatchlistServiceHelpers.describe(e)}")
    }
}

internal suspend fun WatchlistService.processWatchlistItem(item: WatchlistItem) {
    // While hub work is paused for a demo nothing is added; the item stays pending.
    if (watchlistSettings.isHubWorkPausedForDemo) {
        AppLogger.info("Demo mode: '${item.title}' left pending until demo ends")
        return
    }
    // Never (re)add or (re)track something the user explicitly dismissed.
    if (isItemDismissed(item)) {
        AppLogger.info("Skipping dismissed item '${item.title}' — not re-processing")
        return
    }
    // Read once into a local so the null check and the later use see the same client.
    val tmdb = tmdbClient
    if (tmdb == null) {
        updateItemStatus(item, WatchlistStatus.failed, "TMDb client not configured")
        AppLogger.error("❌ TMDBClient not configured - cannot process watchlist item")
        return
    }

    // Reset in finally so an exception from the body cannot leave processing stuck at true.
    processing = true

    try {
        processWatchlistItemBody(item, tmdb)
    } finally {
        processing = false
    }
}

private suspend fun WatchlistService.processWatchlistItemBody(
    item: WatchlistItem,
    tmdbClient: TMDBClientProtocol,
) {
    // Every item passes through watchlist status first, before any branch below may move it on.
    updateItemStatus(item, WatchlistStatus.watchlist)

    // A movie with a pending re-grab takes the re-grab path instead of the normal add.
    if (item.mediaType == MediaType.movie && item.hasPendingReGrab) {
        performMovieReGrab(item)
        return
    }

    // If the item is already in the connected media server's library, mark it
    // organized and then add it to the Arr on a best-effort basis.
    val trackedSourceAvailable =
        plexService.isIntegrationConnected && checkPlexAvailability(item)
    if (trackedSourceAvailable) {
        // The status update works from this snapshot so it carries downloadedInPlex even if the
        // item has been removed from the list, where the update below finds nothing.
        val downloadedSnapshot = item.copy().also { it.isDownloadedInPlex = true }
        var updatedItem: WatchlistItem? = null
        _items.update { items ->
            val idx = items.indexOfFirst { it.id == item.id }
            if (idx < 0) {
                updatedItem = null
                items
            } else {
                val m = items[idx].copy()
                m.isDownloadedInPlex = true
                updatedItem = m
                items.toMutableList().also { it[idx] = m }
            }
        }
        if (updatedItem != null) {
            syncItemsToSettings()
        }
        updateItemStatus(
            downloadedSnapshot,
            WatchlistStatus.organized,
        )
        AppLogger.info("✅ Found in Plex — marked as watchable: ${item.title}")
        // The server add is best-effort here; failures are only logged.
        try {
            when (item.mediaType) {
                MediaType.movie -> {
                    processMovieUnmonitored(item)
                    // item.radarrId is the value from before processMovieUnmonitored ran, so it
                    // can be null for a first add even if that call stored an ID in the list.
                    markAsArrUnmonitored(item, item.radarrId)
                }
                MediaType.series, MediaType.anime -> processTVShow(item, tmdbClient)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IntegrationError.ItemAlreadyExists) {
            // A movie already in Radarr is unmonitored; an existing Sonarr
            // series gets monitoring re-enabled.
            if (item.mediaType == MediaType.movie) {
                markAsArrUnmonitored(item, item.radarrId)
                AppLogger.info("ℹ️ ${item.title} already exists in Radarr — skipping")
            } else {
                AppLogger.info("ℹ️ ${item.title} already exists in Sonarr — enabling monitoring for new episodes")
                enableExistingSonarrSeries(item)
            }
        } catch (e: Exception) {
            AppLogger.warning("⚠️ Could not add ${item.title} to server: ${WatchlistServiceHelpers.describe(e)}")
        }
        // Seed the episode-mark ledger before `processing` is cleared.
        if (item.mediaType == MediaType.series || item.mediaType == MediaType.anime) {
            // Runs after the Arr add attempt whatever its outcome, including a logged failure.
            seedKnownPlexEpisodes(item)
        }
        // This path returns before the outer finally in processWatchlistItem runs, so the flag is
        // cleared here after seeding; the finally then clears it a second time.
        processing = false
        return
    }

    // Idempotency guard: an item that already has an Arr ID skips the
    // redundant add and only re-enables monitoring.
    val existingSonarrId = item.sonarrId
    val existingRadarrId = item.radarrId
    // These checks run after the media-server branch, so an item found in Plex never takes the
    // re-request path.
    if (item.mediaType == MediaType.movie && existingRadarrId != null) {
        // Mark the item requested (idempotent).
        updateItemStatus(item, WatchlistStatus.requested)
        AppLogger.debug("ℹ️ ${item.title} already has radarrId — skipping redundant add")
        if (!remonitorMovieAndSearch(item)) {
            // Radarr unreachable or re-monitor rejected: record a reason so the
            // item is not silently stuck; it remains requested.
            AppLogger.warning("Re-request: '${item.title}' could not be re-monitored in Radarr — it stays requested with a reason recorded")
            recordSearchDiagnosticIfNone(
                item,
                ArrUnreachableWait.diagnostic("Radarr"),
            )
        }
        return
    }
    if ((item.mediaType == MediaType.series || item.mediaType == MediaType.anime)
        && existingSonarrId != null
    ) {
        // Mark the item requested (idempotent).
        updateItemStatus(item, WatchlistStatus.requested)
        AppLogger.debug("ℹ️ ${item.title} already has sonarrId — skipping redundant add")
        // Items already marked Arr-unmonitored are left alone.
        if (!item.isArrUnmonitored) {
            val sc = watchlistSettings.realSonarrConnection
            if (sc != null && sc.isConnected) {
                try {
                    sonarrService.enableSeriesMonitoring(existingSonarrId, sc)
                    // Monitor the episodes individually, not just the season flag.
                    sonarrService.remonitorAllEpisodes(existingSonarrId, sc)
                    // Unmonitor the Plex-owned episodes again.
                    unmonitorPlexEpisodesAfterAdd(item, existingSonarrId, sc)
                    AppLogger.info("✅ Re-request: re-monitored '${item.title}' in Sonarr and triggered search for missing aired episodes")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    AppLogger.warning("⚠️ Re-request: could not re-monitor '${item.title}' in Sonarr: ${WatchlistServiceHelpers.describe(e)}")
                    recordSearchDiagnosticIfNone(
                        item,
                        ArrUnreachableWait.diagnostic("Sonarr"),
                    )
                }
            } else {
                // Sonarr not connected: leave it requested with a reason recorded.
                AppLogger.warning("Re-request: '${item.title}' could not be re-monitored, Sonarr is not connected. It stays requested with a reason recorded")
                recordSearchDiagnosticIfNone(
                    item,
                    ArrUnreachableWait.diagnostic("Sonarr"),
                )
            }
        }
        return
    }

    try {
        when (item.mediaType) {
            MediaType.movie -> processMovie(item)
            MediaType.series, MediaType.anime -> processTVShow(item, tmdbClient)
        }
        // Reached only when the add did not throw; a null ID from the Arr still counts as online.
        if (item.mediaType == MediaType.movie) radarrOnline = true else sonarrOnline = true
        // The stored copy carries what the add stored (TVDB id, anime type); the caller's does not.
        updateItemStatus(items.firstOrNull { it.id == item.id } ?: item, WatchlistStatus.requested)
        AppLogger.info("✅ Successfully processed: ${item.title}")
        // Asks status polling to run early so the new request's progress shows up without waiting
        // for the normal interval.
        statusPollingService.pollSoon()
    } catch (e: CancellationException) {
        throw e
    } catch (_: IntegrationError.ItemAlreadyExists) {
        // Already in the Arr library: mark requested and re-enable monitoring.
        updateItemStatus(item, WatchlistStatus.requested)
        AppLogger.info("ℹ️ ${item.title} already exists in server library — marking as requested")
        if (item.mediaType == MediaType.series || item.mediaType == MediaType.anime) {
            enableExistingSonarrSeries(item)
            return
        }
        // Only movies get here, since series and anime returned above.
        if (item.mediaType != MediaType.movie) return
        if (!remonitorMovieAndSearch(item)) {
            // Re-monitor failed: mark the movie unmonitored.
            markAsArrUnmonitored(item, existingRadarrId)
            AppLogger.info("ℹ️ ${item.title} already exists in Radarr — skipping")
        }
        return
    } catch (e: IntegrationError) {
        // An unreachable or disabled Arr is not a failure: the item's status
        // stays as it is so it can be retried.
        val isMovie = item.mediaType == MediaType.movie
        // IntegrationError values are compared with in, which matches these cases by equality; a
        // subtype carrying data would not match and falls through to failed.
        val arrOfflineErrors = listOf(
            IntegrationError.RadarrOffline,
            IntegrationError.RadarrNotEnabled,
            IntegrationError.SonarrOffline,
            IntegrationError.SonarrNotEnabled,
            IntegrationError.ConnectionFailed,
            IntegrationError.ServerNotReachable,
        )
        // The status is left unchanged and lastError is not set, so the item is retried once the
        // Arr is back.
        if (e in arrOfflineErrors) {
            // Mark the Arr offline.
            if (isMovie) radarrOnline = false else sonarrOnline = false
            val arrLabel = if (isMovie) "Radarr" else "Sonarr"
            AppLogger.warning("⚠️ $arrLabel offline — ${item.title} stays queued for auto-retry")
            return
        }
        // TitleMismatch is checked before the generic failure, so it gets the unmatchable status
        // rather than failed.
        if (e is IntegrationError.TitleMismatch) {
            // Sonarr resolved a different show for this TVDb ID; mark the item unmatchable.
            val msg = e.errorDescription
            updateItemStatus(item, WatchlistStatus.unmatchable, msg)
            AppLogger.error("❌ Unmatchable: ${item.title} — expected '${e.expected}' but Sonarr resolved '${e.resolved}'")
            lastError = msg
            return
        }
        val msg = e.errorDescription
        updateItemStatus(item, WatchlistStatus.failed, msg)
        AppLogger.error("❌ Failed to process ${item.title}: ${e.errorDescription}")
        lastError = msg
    } catch (e: Exception) {
        // Only transport errors that pass isTransientArrNetworkError are retried; any other
        // exception fails the item.
        if (isTransientArrNetworkError(e)) {
            // A plain transport failure leaves the item as it is for a later
            // retry instead of failing it.
            val isMovie = item.mediaType == MediaType.movie
            if (isMovie) radarrOnline = false else sonarrOnline = false
            val arrLabel = if (isMovie) "Radarr" else "Sonarr"
            AppLogger.warning("⚠️ $arrLabel connection error — ${item.title} stays queued for auto-retry: ${WatchlistServiceHelpers.describe(e)}")
            return
        }
        // Any other error fails the item.
        val msg = WatchlistServiceHelpers.describe(e)
        updateItemStatus(item, WatchlistStatus.failed, msg)
        AppLogger.error("❌ Failed to process ${item.title}: ${WatchlistServiceHelpers.describe(e)}")
        lastError = msg
    }
}

// ---------------------------------------------------------------------------
// Internal — movie
// ---------------------------------------------------------------------------

/**
 * Adds a movie to Radarr and persists its Radarr ID to `radarrId`.
 * Throws [IntegrationError.RadarrNotEnabled] when no real Radarr connection
 * is configured and [IntegrationError.RadarrOffline] when it is not connected.
 */
internal suspend fun WatchlistService.processMovie(item: WatchlistItem) {
    // The two checks throw different errors: no configured connection means not enabled, and a
    // configured but disconnected one means offline. Both count as retryable offline errors in the
    // caller.
    val connection = watchlistSettings.realRadarrConnection
        ?: throw IntegrationError.RadarrNotEnabled
    if (!connection.isConnected) throw IntegrationError.RadarrOffline

    val radarrId = radarrService.addMovie(item.tmdbId, connection)
    // A null ID from addMovie is not an error; the item is left without a radarrId.
    if (radarrId != null) {
        var updatedItem: WatchlistItem? = null
        _items.update { items ->
            val idx = items.indexOfFirst { it.id == item.id }
            if (idx < 0) {
                updatedItem = null
                items
            } else {
                val m = items[idx].copy().also { it.radarrId = radarrId }
                updatedItem = m
                items.toMutableList().also { it[idx] = m }
            }
        }
        updatedItem?.let {
            syncItemsToSettings()
            cloudKitManager.debouncedSave(it)
        }
    }
}

// ---------------------------------------------------------------------------
// Internal — TV show
// ---------------------------------------------------------------------------

/**
 * Resolves a TVDB ID (from TMDB, falling back to a Sonarr lookup), persists it
 * on the item, promotes the item to anime when TMDB metadata says so, then adds
 * the series to Sonarr via [sonarrService] and persists the Sonarr ID.
 */
internal suspend fun WatchlistService.processTVShow(item: WatchlistItem, tmdbClient: TMDBClientProtocol) {
    val connection = watchlistSettings.realSonarrConnection
        ?: throw IntegrationError.SonarrNotEnabled
    if (!connection.isConnected) throw IntegrationError.SonarrOffline

    // Resolve the TVDB ID from TMDB; when TMDB has none, ask Sonarr's lookup.
    var tvdbId = tmdbClient.tvExternalIds(item.tmdbId).tvdbId
    if (tvdbId == null) {
        AppLogger.info("⚠️ TMDB has no TVDb ID for ${item.title} (tmdb:${item.tmdbId}) — trying Sonarr lookup fallback")
        // A lookup exception is treated like a missing ID, so the TvdbIdNotFound below reports
        // both cases.
        tvdbId = try {
            sonarrService.lookupTvdbId(item.tmdbId, connection)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (tvdbId != null) {
            AppLogger.info("✅ Sonarr lookup resolved TVDb ID $tvdbId for ${item.title}")
        }
    }
    // Throwing here stops the add before any item state is changed.
    val resolvedTvdbId = tvdbId
        ?: throw IntegrationError.TvdbIdNotFound

    var updatedItem: WatchlistItem? = null
    _items.update { items ->
        val idx = items.indexOfFirst { it.id == item.id }
        if (idx < 0) {
            updatedItem = null
            items
        } else {
            // tvdbId is stored before the Sonarr add, so it stays on the item even if addSeries
            // fails.
            val m = items[idx].copy().also { it.tvdbId = resolvedTvdbId }
            updatedItem = m
            items.toMutableList().also { it[idx] = m }
        }
    }
    updatedItem?.let {
        syncItemsToSettings()
    }

    // Anime detection from TMDB metadata.
    val isAnime = WatchlistServiceHelpers.detectAnime(item.tmdbId, tmdbClient)
    if (isAnime && item.mediaType != MediaType.anime) {
        // TMDB marks it as anime but the item was added as a series:
        // switch its media type and persist.
        var promotedItem: WatchlistItem? = null
        _items.update { items ->
            val idx = items.indexOfFirst { it.id == item.id }
            if (idx < 0) {
                promotedItem = null
                items
            } else {
                val m = items[idx].copy().also { it.mediaType = MediaType.anime }
                promotedItem = m
                items.toMutableList().also { it[idx] = m }
            }
        }
        promotedItem?.let {
            syncItemsToSettings()
            AppLogger.info("Upgraded '${item.title}' from series to anime based on TMDB metadata")
        }
    }

    // The isAnime flag comes from TMDB, not the item's stored mediaType, so a series promoted just
    // above is added as anime in the same call.
    val sonarrId = sonarrService.addSeries(
        tmdbId = item.tmdbId,
        tvdbId = resolvedTvdbId,
        connection = connection,
        isAnime = isAnime,
        expectedTitle = item.title,
        // Anime series use the connection's anime preference; others pass null.
        animePreference = if (isAnime) connection.effectiveAnimePreference else null,
    ) ?: return

    var sonarrSideEffect: WatchlistItem? = null
    _items.update { items ->
        val idx = items.indexOfFirst { it.id == item.id }
        if (idx < 0) {
            sonarrSideEffect = null
            items
        } else {
            val m = items[idx].copy().also { it.sonarrId = sonarrId }
            sonarrSideEffect = m
            items.toMutableList().also { it[idx] = m }
        }
    }
    sonarrSideEffect?.let {
        syncItemsToSettings()
        cloudKitManager.debouncedSave(it)
    }
    // Unmonitor only the Plex-owned episodes, not the whole series.
    unmonitorPlexEpisodesAfterAdd(item, sonarrId, connection)
}

// ---------------------------------------------------------------------------
// Internal — transient network error classification
// ---------------------------------------------------------------------------

/**
 * True when [e] or a cause in its chain (up to 8 levels) is a transport failure
 * ([OrgoNetworkException] or [IOException]) and no throwable in that chain is a
 * TLS peer, certificate, protocol or malformed-URL failure.
 */
internal fun isTransientArrNetworkError(e: Throwable): Boolean {
    // The cause chain is cut at 8 throwables, so a self-referencing or very deep cause chain
    // cannot loop forever; causes past the eighth are never inspected.
    val chain = generateSequence(e) { it.cause }.take(8).toList()
    // A chain with no transport exception is never transient, whatever else it contains.
    if (chain.none { it is OrgoNetworkException || it is IOException }) return false
    // TLS peer, certificate, protocol and malformed-URL failures are IOException subclasses too,
    // so they are excluded here: retrying them would fail the same way and the item would stay
    // queued forever instead of failing.
    return chain.none {
        it is SSLPeerUnverifiedException ||
            it is CertificateException ||
            it is ProtocolException ||
            it is MalformedURLException
    }
}
