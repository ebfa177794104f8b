package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.plex.PlexIndexFingerprint
import ai.zallavel.core.media.plex.PlexLibrary
import ai.zallavel.core.media.plex.PlexLibraryItem
import ai.zallavel.core.pipeline.EventSource
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.PipelineEvent
import ai.zallavel.core.pipeline.Severity
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.rename.MediaType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Poll loop — entry point. Starts the periodic Plex check once, only for Plex households.
fun WatchlistService.startPlexCheckTimer() {
    // Repeat calls are ignored once the task exists.
    if (plexCheckTask != null) return
    // Plex-disconnected households short-circuit here so we never start the periodic check.
    if (!activeMediaServerStore.current.isPlex) return

    plexCheckTask = scope.launch {
        // Phase jitter on loop spin-up.
        sleepJittered(100.0, 140.0)
        while (isActive) {
            // While disconnected, a tick does nothing but wait, and the loop keeps running.
            if (plexService.isIntegrationConnected) {
                // Pin the service in a local for the rest of this tick.
                val plexService = this@startPlexCheckTimer.plexService
                // Pull library list from the service.
                val libs = plexService.libraries.value
                // Fetch every library's items once per tick and partition by library type.
                val itemsByType = mutableMapOf<String, MutableList<PlexLibraryItem>>()
                // Keep each library's original items for the per-library index sync below.
                val libraryItemsForIndex = ArrayList<Pair<PlexLibrary, List<PlexLibraryItem>>>()
                var totalIndexed = 0
                for (lib in libs) {
                    // Returning from launch ends the whole loop, not just this tick.
                    if (!isActive) return@launch
                    try {
                        val libItems = plexService.fetchAllLibraryItems(lib)
                        // Libraries of the same type are merged into one list; a library that
                        // failed above adds nothing here and has no fingerprint entry.
                        itemsByType.getOrPut(lib.type) { mutableListOf() }.addAll(libItems)
                        libraryItemsForIndex.add(lib to libItems)
                        totalIndexed += libItems.size
                    } catch (e: Exception) {
                        // Rethrow cancellation so the catch-all doesn't swallow it and the loop
                        // can stop; any other failure only drops this library from this tick.
                        if (e is CancellationException) throw e
                        AppLogger.debug(
                            "Plex index refresh: failed to index '${lib.title}': " +
                                "${e.localizedDescriptionText()}"
                        )
                    }
                }
                AppLogger.debugOnce(
                    "plex-index-refresh",
                    "Plex index refresh: indexed $totalIndexed item(s) across " +
                        "${libs.size} libraries",
                )

                // If we previously had items but this refresh returned 0, treat it as a
                // transient failure and skip the server sync entirely.
                val totalIndexedLocal = totalIndexed
                // A skip needs a prior non-zero count. The first-ever empty fetch still reaches
                // the fingerprint check, and since the count isn't updated on zero, a run of empty
                // fetches keeps skipping.
                val skipServerSync = totalIndexedLocal == 0 && lastValidPlexIndexCount > 0
                if (totalIndexedLocal > 0) {
                    lastValidPlexIndexCount = totalIndexedLocal
                } else if (skipServerSync) {
                    AppLogger.debug(
                        "Plex index refresh: 0 items from Plex (previously " +
                            "$lastValidPlexIndexCount) — skipping server sync " +
                            "(transient failure)"
                    )
                }

                // Fingerprint over the entire Plex index. If it matches the most recent
                // successful sync, the per-library sync below is skipped.
                val entries = libraryItemsForIndex.map { (lib, items) ->
                    val tmdbIds = items.mapNotNull { it.tmdbId }
                    // An entry holds only the key, the type and two counts, not the ids
                    // themselves, so two indexes with equal counts per library give the same
                    // fingerprint.
                    PlexIndexFingerprint.Entry(
                        lib.key,
                        lib.type,
                        tmdbIds.size,
                        items.size,
                    )
                }
                val refreshFingerprint = PlexIndexFingerprint.of(entries)

                if (skipServerSync) {
                    // Step 1B skipped: empty fetch — don't overwrite server data.

                    // Episode reconciler still runs below, using the libraries
                    // fetched above.
                } else if (refreshFingerprint != lastSyncedPlexIndexFingerprint) {
                    // Step 1B — sync per-library tmdbIds + titles to the server.
                    val userId = household.userId
                    var libsSynced = 0
                    for ((lib, items) in libraryItemsForIndex) {
                        // Only movie and show libraries are indexed.
                        if (lib.type != "movie" && lib.type != "show") continue
                        val tmdbIds = items.mapNotNull { it.tmdbId }
                        // Title keys are lowercased with an optional year, e.g. "Heat" from 1995
                        // becomes "heat|1995", and without a year just "heat".
                        val titles = items.map { item ->
                            if (item.year != null) {
                                "${item.title.lowercase()}|${item.year}"
                            } else {
                                item.title.lowercase()
                            }
                        }
                        // The title list has one entry per item, so this skips only libraries with
                        // no items.
                        if (tmdbIds.isEmpty() && titles.isEmpty()) continue
                        cloudKitManager.savePlexLibraryIndex(
                            userId,
                            lib.key,
                            lib.type,
                            tmdbIds,
                            titles,
                            items.size,
                        )
                        libsSynced++
                    }
                    // Recorded only after every save in the loop has returned, so a later tick
                    // with the same fingerprint skips the whole sync.
                    lastSyncedPlexIndexFingerprint = refreshFingerprint
                    // Runs after the writes, so cached library data isn't read from before this
                    // sync.
                    cloudKitManager.invalidatePlexLibraryCache()
                    // Emit diagnostic only when the count changes, not on every tick.
                    if (libsSynced != lastLoggedPlexRefreshCount) {
                        lastLoggedPlexRefreshCount = libsSynced
                        AppLogger.debug(
                            "Plex index refresh: synced $libsSynced library indexes to server"
                        )
                    }
                }

                // Build tmdbId → PlexLibraryItem map for the show library so episode
                // iteration below can fetch seasons per matching series.
                val showByTmdbId = mutableMapOf<Int, PlexLibraryItem>()
                for (item in itemsByType["show"].orEmpty()) {
                    val tmdb = item.tmdbId ?: continue
                    // If two show libraries hold the same tmdbId, the later library's item wins.
                    showByTmdbId[tmdb] = item
                }

                // Step 1.5 — reconcile episode events with the server. Returns the set of
                // series tmdbIds reconciled this tick, so the loops below can skip them.
                val plexEpisodesReconciledTmdbIds = reconcileEpisodeEventsWithServer(
                    showByTmdbId,
                    plexService,
                )

                // Step 2 — first-time episode scan for organized series NOT yet in
                // plexEpisodesSyncedIds and not reconciled this tick.
                val organizedSeries = items.filter {
                    it.isDownloadedInPlex() &&
                        it.status == WatchlistStatus.organized &&
                        (it.mediaType == MediaType.series || it.mediaType == MediaType.anime) &&
                        it.tmdbId !in plexEpisodesReconciledTmdbIds &&
                        it.id.toString().uppercase() !in plexEpisodesSyncedIds
                }
                for (item in organizedSeries) {
                    // Cancellation between series ends the loop before persistPlexEpisodeSyncedIds
                    // runs for this tick.
                    if (!isActive) return@launch
                    // Series with no matching show in the Plex index are skipped until a later
                    // tick finds one.
                    val ratingKey = showByTmdbId[item.tmdbId]?.ratingKey ?: continue
                    emitPlexEpisodeEvents(
                        item,
                        ratingKey,
                        plexService,
                        true,
                    )
                }

                // V5 migration: emit movie statusChanged events for existing organized movies.
                // Runs once, then the flag is cleared.
                if (didRunEpisodeEventMigration) {
                    val movies = items.filter {
                        it.isDownloadedInPlex() &&
                            it.status == WatchlistStatus.organized &&
                            it.mediaType == MediaType.movie
                    }
                    if (movies.isNotEmpty()) {
                        val events = movies.map { item ->
                            PipelineEvent(
                                watchlistId = item.id,
                                tmdbId = item.tmdbId,
                                eventType = EventType.statusChanged,
                                newStatus = WatchlistStatus.organized,
                                message = "${item.title} — available ${activeMediaServerStore.current.inLibraryPhrase}",
                                originalBroadcastDate = item.dateStatusChanged,
                                source = EventSource.macos,
                                severity = Severity.info,
                                addedByUserId = item.addedByUserId,
                            )
                        }
                        try {
                            val saved = pipelineEventServerClient.saveBatch(
                                events.map { it.toRecord(household.clientId) },
                            )
                            if (saved) {
                                AppLogger.info(
                                    "V5 migration: backfilled ${events.size} movie " +
                                        "pipeline event(s) to server",
                                )
                            }
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            AppLogger.error(
                                "V5 migration: movie backfill failed: ${e.localizedDescriptionText()}",
                            )
                        }
                    }
                    // Cleared even when saveBatch returns false or throws, so the backfill is
                    // tried at most once.
                    didRunEpisodeEventMigration = false
                }

                // Step 3 — re-hydrate the episode events index for series already in
                // plexEpisodesSyncedIds, once per tmdbId, without first-sync emission.
                val rehydrateProcessed = mutableSetOf<Int>()
                val syncedSeries = items.filter {
                    it.isDownloadedInPlex() &&
                        it.status == WatchlistStatus.organized &&
                        (it.mediaType == MediaType.series || it.mediaType == MediaType.anime) &&
                        // Already fully processed by Step 1.5 reconciliation.
                        it.tmdbId !in plexEpisodesReconciledTmdbIds &&
                        it.id.toString().uppercase() in plexEpisodesSyncedIds
                }.filter { rehydrateProcessed.add(it.tmdbId) }
                for (item in syncedSeries) {
                    if (!isActive) return@launch
                    val ratingKey = showByTmdbId[item.tmdbId]?.ratingKey ?: continue
                    emitPlexEpisodeEvents(
                        item,
                        ratingKey,
                        plexService,
                    )
                }
                persistPlexEpisodeSyncedIds()
            }
            // Jittered wait between ticks.
            sleepJittered(1500.0, 2100.0)
        }
    }
}
