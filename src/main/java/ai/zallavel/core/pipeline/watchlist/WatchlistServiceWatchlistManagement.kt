package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.arr.SyncMode
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.PipelineStatusEngine
import ai.zallavel.core.pipeline.Severity
import ai.zallavel.core.pipeline.WatchlistDeletionHelper
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.RenameSome
import ai.zallavel.core.server.WatchlistRemovalFailure
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Atomic read-modify-write on [items] for a single item.
 *
 * [mutate] runs against a fresh copy of the item and may be invoked
 * multiple times under CAS contention. Returns the post-mutation item,
 * or `null` when no item with [id] exists.
 */
fun WatchlistService.mutateItem(id: UUID, mutate: (WatchlistItem) -> Unit): WatchlistItem? =
    _items.mutateItemAtomically(id, mutate)

/**
 * Lock-free compare-and-swap loop on [this]: read current → copy item →
 * apply [mutate] → CAS. Retries on contention so the *fresh* current
 * value is always the one mutated. Returns the post-mutation item or
 * `null` when no item with [id] exists.
 */
internal inline fun MutableStateFlow<List<WatchlistItem>>.mutateItemAtomically(
    id: UUID,
    mutate: (WatchlistItem) -> Unit
): WatchlistItem? {
    while (true) {
        val current = value
        val index = current.indexOfFirst { it.id == id }
        // A missing id ends the loop at once with null; it is not retried.
        if (index < 0) return null
        // The copy is mutated, never the stored instance, so readers holding the current list
        // never see a half-applied change and a failed CAS leaves no trace.
        val updated = current[index].copy().also(mutate)
        val next = current.toMutableList().also { it[index] = updated }
        // compareAndSet compares by equality with the value just read, so a write made by another
        // thread between the read and here makes this fail, and the loop re-reads and re-applies
        // mutate to the newer list. For that reason mutate must have no side effects beyond the
        // copy.
        if (compareAndSet(current, next)) return updated
    }
}


/**
 * Add item to watchlist.
 */
suspend fun WatchlistService.addToWatchlist(
    tmdbId: Int,
    title: String,
    year: Int?,
    posterPath: String?,
    overview: String?,
    mediaType: MediaType,
    backdropPath: String? = null,
    genres: List<String> = emptyList(),
    isUnreleased: Boolean = false,
    originalLanguage: String? = null
) {
    // Check if already exists
    val currentUserId = household.userId
    if (WatchlistDeletionHelper.alreadyOnList(tmdbId, mediaType, currentUserId, items)) {
        AppLogger.info("ℹ️ Item already in watchlist: $title")
        return
    }

    // Fetch missing metadata from TMDB if needed
    var resolvedPosterPath = posterPath
    var resolvedBackdropPath = backdropPath
    var resolvedOverview = overview
    var resolvedGenres = genres
    val client = tmdbClient
    if (resolvedPosterPath == null && client != null) {
        // The TMDB lookup runs only when no poster was given. The poster from the metadata always
        // replaces the null one, while the other fields are filled only where the caller left them
        // empty.
        WatchlistServiceHelpers.fetchMetadata(tmdbId, title, year, mediaType, client)?.let { meta ->
            resolvedPosterPath = meta.posterPath
            if (resolvedBackdropPath == null) resolvedBackdropPath = meta.backdropPath
            if (resolvedOverview == null) resolvedOverview = meta.overview
            if (resolvedGenres.isEmpty()) resolvedGenres = meta.genres
        }
    }

    // Detect anime for series
    var resolvedMediaType = mediaType
    // Only series are checked for anime; a movie keeps its type.
    if (mediaType == MediaType.series && client != null) {
        val isAnime = WatchlistServiceHelpers.detectAnime(tmdbId, client)
        if (isAnime) {
            resolvedMediaType = MediaType.anime
            AppLogger.info("Detected '$title' as anime during watchlist add")
        }
    }

    // Create new item with user tracking
    val now = now()
    val item = WatchlistItem(
        tmdbId = tmdbId,
        title = title,
        year = year,
        overview = resolvedOverview,
        posterPath = resolvedPosterPath,
        backdropPath = resolvedBackdropPath,
        genres = resolvedGenres,
        mediaType = resolvedMediaType,
        dateAdded = now,
        dateStatusChanged = now,
        addedByUserId = household.userId,
        addedByDisplayName = household.friendlyNameFlow.value,
        sourceLabel = "macos",
        originalLanguage = originalLanguage
    )

    // Clear any prior remove-from-sync dismissal so sync can re-add this item later (user is explicitly re-adding)
    val mediaTypeStr = if (mediaType == MediaType.movie) "movie" else "show"
    // Only the tmdbId is passed here, with null for the tvdbId, and the type string is built from
    // the caller's mediaType, so a series later found to be anime is still undismissed as "show".
    watchlistSettings.undismissSyncItem(tmdbId, mediaTypeStr, null)

    // Optimistically add to local list first
    items = items + item
    syncItemsToSettings()

    // Mark item as searching if it's not unreleased
    if (!isUnreleased) {
        searchingStateManager.markSearching(item.id, item.tmdbId, item.mediaType)
    }

    // Save to CloudKit
    try {
        cloudKitManager.save(item)
        AppLogger.info("✅ Added to watchlist: ${title} (${year ?: ""})")

        // Pipeline: emit creation event + kick off processing
        pipelineEngine.emitEvent(item, EventType.statusChanged,
            oldStatus = null, newStatus = WatchlistStatus.watchlist,
            message = "Requested by ${household.friendlyNameFlow.value}",
            severity = Severity.info
        )

        processWatchlistItem(item)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The rollback filters by the new item's id, so only this add is undone even if the list
        // changed during the suspension.
        items = items.filter { it.id != item.id } // Rollback
        syncItemsToSettings()
        AppLogger.error("❌ Failed to add item: ${WatchlistServiceHelpers.describe(e)}")
        lastError = WatchlistServiceHelpers.describe(e)
    }
}

/**
 * Batch add items from server sync.
 * No individual syncItemsToSettings calls: batch handles items locally, settings synced once after
 */
suspend fun WatchlistService.batchImportFromServer(newItems: List<WatchlistItem>) {
    if (newItems.isEmpty()) return

    // Filter out duplicates and items dismissed via two-way sync
    val uniqueItems = newItems.filter { newItem ->
        if (items.any { it.tmdbId == newItem.tmdbId && (it.mediaType == newItem.mediaType || (newItem.mediaType == MediaType.series && it.mediaType == MediaType.anime)) }) return@filter false
        val mediaTypeStr = if (newItem.mediaType == MediaType.movie) "movie" else "show"
        // A tmdbId of zero or below is not looked up in the dismissal list, and the check falls
        // through to the tvdbId.
        if (newItem.tmdbId > 0 && watchlistSettings.isSyncItemDismissedForServerImport(newItem.tmdbId, mediaTypeStr)) {
            AppLogger.debug("batchImport: dismissed by tmdbId '${newItem.title}' (tmdb:${newItem.tmdbId})")
            false
        } else {
            val tvdbId = newItem.tvdbId
            if (tvdbId != null && tvdbId > 0 &&
                watchlistSettings.isSyncItemDismissedByTvdbForServerImport(tvdbId, mediaTypeStr)) {
                AppLogger.debug("batchImport: dismissed by tvdbId '${newItem.title}' (tvdb:${tvdbId})")
                false
            } else {
                true
            }
        }
    }.map { it.copy() }  // Copy to avoid mutating original items

    if (uniqueItems.isEmpty()) return

    // Enrich metadata + anime detection
    tmdbClient?.let { client ->
        for (item in uniqueItems) {
            WatchlistServiceHelpers.fetchMetadata(item.tmdbId, item.title, item.year, item.mediaType, client)
                ?.let { WatchlistServiceHelpers.apply(it, item) }
            if (item.mediaType == MediaType.series) {
                if (WatchlistServiceHelpers.detectAnime(item.tmdbId, client)) {
                    item.mediaType = MediaType.anime
                    AppLogger.info("Detected '${item.title}' as anime during batch import")
                }
            }
        }
    }

    // Seed dedup cache before insertion
    pipelineEngine.seedNotificationDedup(uniqueItems)

    try {
        // Items join the local list only after the whole batch is saved, so the list never holds
        // items that were never stored.
        cloudKitManager.saveAll(uniqueItems)

        // All saved — add to local list and push settings once
        items = items + uniqueItems
        syncItemsToSettings()
        AppLogger.info("Batch imported ${uniqueItems.size} items from server (synced to server)")
    } catch (e: CancellationException) {
        throw e
    } catch (batchError: Exception) {
        // Fallback: batch failed, try individual saves to avoid silent data loss
        AppLogger.warning("Batch import failed, falling back to individual saves: ${WatchlistServiceHelpers.describe(batchError)}")
        // In the fallback, each item is saved on its own and added only if its save succeeds. A
        // failing item is logged and left out, and settings are synced once at the end.
        for (item in uniqueItems) {
            try {
                cloudKitManager.save(item)
                items = items + item
            } catch (itemError: CancellationException) {
                throw itemError
            } catch (itemError: Exception) {
                AppLogger.error("Failed to import '${item.title}': ${WatchlistServiceHelpers.describe(itemError)}")
            }
        }
        syncItemsToSettings()
    }
}

/**
 * Import a single item from server sync.
 * Sets addedByDisplayName to "Server Sync" and the status to requested.
 * Reads backdropPath, overview and genres from TMDB when available.
 */
suspend fun WatchlistService.importFromServer(
    tmdbId: Int,
    tvdbId: Int? = null,
    title: String,
    year: Int?,
    posterPath: String? = null,
    mediaType: MediaType,
    radarrId: Int? = null,
    sonarrId: Int? = null,
    alternateTitles: List<String> = emptyList(),
    originalLanguage: String? = null
) {
    // Skip duplicates loaded from server that are already in the list
    if (items.any { it.tmdbId == tmdbId && it.mediaType == mediaType }) return

    // Skip items dismissed via two-way sync
    val mediaTypeStr = if (mediaType == MediaType.movie) "movie" else "show"
    // Dismissal is checked with the incoming ids, before the TMDB lookup may change
    // resolvedTmdbId.
    if (tmdbId > 0 && watchlistSettings.isSyncItemDismissedForServerImport(tmdbId, mediaTypeStr)) return
    if (tvdbId != null && tvdbId > 0 && watchlistSettings.isSyncItemDismissedByTvdbForServerImport(tvdbId, mediaTypeStr)) return

    var resolvedTmdbId = tmdbId
    var resolvedPosterPath = posterPath
    var resolvedBackdropPath: String? = null
    var resolvedOverview: String? = null
    var resolvedGenres: List<String> = emptyList()
    val client = tmdbClient
    if (client != null) {
        WatchlistServiceHelpers.fetchMetadata(tmdbId, title, year, mediaType, client)?.let { meta ->
            // Use the TMDB ID from the metadata when it is set
            if (meta.tmdbId > 0) resolvedTmdbId = meta.tmdbId
            if (resolvedPosterPath == null) resolvedPosterPath = meta.posterPath
            resolvedBackdropPath = meta.backdropPath
            resolvedOverview = meta.overview
            resolvedGenres = meta.genres
        }
    }

    // Detect anime for series
    var resolvedMediaType = mediaType
    if (mediaType == MediaType.series && client != null) {
        val isAnime = WatchlistServiceHelpers.detectAnime(resolvedTmdbId, client)
        if (isAnime) {
            resolvedMediaType = MediaType.anime
            AppLogger.info("Detected '$title' as anime during server import")
        }
    }
    if (items.any { it.tmdbId == resolvedTmdbId && (it.mediaType == resolvedMediaType || (resolvedMediaType == MediaType.series && it.mediaType == MediaType.anime)) }) return

    // Use the stored source attribution if there is one.
    // Fall back to content-type defaults when no attribution exists.
    val attributedSource = watchlistSettings.consumeSourceAttribution(resolvedTmdbId,
        if (resolvedMediaType == MediaType.movie) "movie" else "show")
        ?: if (resolvedMediaType == MediaType.movie) "radarr" else "sonarr"

    val created = now()
    val item = WatchlistItem(
        tmdbId = resolvedTmdbId,
        title = title,
        year = year,
        overview = resolvedOverview,
        posterPath = resolvedPosterPath,
        backdropPath = resolvedBackdropPath,
        genres = resolvedGenres,
        mediaType = resolvedMediaType,
        dateAdded = created,
        addedByUserId = household.userId,
        addedByDisplayName = "Server Sync",
        sourceLabel = attributedSource,
        alternateTitles = alternateTitles,
        originalLanguage = originalLanguage
    ).apply {
        this.tvdbId = tvdbId
        this.radarrId = radarrId
        this.sonarrId = sonarrId
        status = WatchlistStatus.requested
        dateStatusChanged = now()
    }

    try {
        cloudKitManager.save(item)
        // Unlike addToWatchlist, the list is updated only after the save succeeds, so a failed
        // import leaves nothing locally and nothing to roll back.
        items = items + item
        syncItemsToSettings()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.error("Failed to import server item: $title — ${WatchlistServiceHelpers.describe(e)}")
    }
}

/**
 * Remove item from watchlist.
 */
suspend fun WatchlistService.removeFromWatchlist(item: WatchlistItem, reportingFailure: Boolean = false) {
    // Optimistically remove from UI immediately — track for periodic sync
    items = items.filter { it.id != item.id }
    // pendingDeletionIds keeps periodic sync from bringing back an item whose server delete has
    // not finished; restoreAfterFailedRemoval takes the id out again.
    pendingDeletionIds = pendingDeletionIds + item.id
    syncItemsToSettings()

    // Clear stale download retries so cooling tracker doesn't retry after watchlist removal
    val retryPrefix = WatchlistServiceHelpers.uuidString(item.id)
    // Retry counters are keyed by strings that start with the item's uuid string, so every entry
    // for this item is dropped here.
    deviceStateCloudKitManager.downloadFailedRetryCount = deviceStateCloudKitManager.downloadFailedRetryCount.filterKeys { !it.startsWith(retryPrefix) }

    // Add to dismissed items so two-way sync won't re-import this item
    val mediaTypeStr = if (item.mediaType == MediaType.movie) "movie" else "show"
    // The dismissal is recorded before the server delete and is not undone if that delete fails.
    watchlistSettings.dismissSyncItem(item.tmdbId, mediaTypeStr, item.tvdbId)
    AppLogger.info("Added '${item.title}' to dismissed items — will not be re-imported by sync")

    // Flush device state before deleting from CloudKit
    deviceStateCloudKitManager.flushAll()

    // Delete from CloudKit first — restore the item locally if that fails
    try {
        cloudKitManager.delete(item.id, item.title)
        AppLogger.info("Removed from watchlist: ${item.title}")

        // Delete pipeline events as cleanup
        try {
            pipelineEventServerClient.deleteEvents(WatchlistServiceHelpers.uuidString(item.id))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Cleanup is best effort.
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.error("Failed to remove from server: ${WatchlistServiceHelpers.describe(e)}")
        lastError = WatchlistServiceHelpers.describe(e)
        restoreAfterFailedRemoval(item)
        if (reportingFailure) {
            removalFailure = WatchlistRemovalFailure.message(item.title, e)
        }
        return
    }

    // Non-owners leave other members' copies alone; Radarr, Sonarr and MDBList are cleaned up only
    // when no other member's copy of the same title is left.
    if (!household.isHouseholdOwner) {
        // Check if another household member still has this item — skip server deletion
        val otherMemberHasItem = items.any {
            it.id != item.id &&
            it.tmdbId == item.tmdbId &&
            it.mediaType == item.mediaType &&
            it.addedByUserId != item.addedByUserId
        }
        if (otherMemberHasItem) {
            AppLogger.info("Skipping server deletion for '${item.title}' — another household member still has it")
            persistDirtyWatchlistState()
            return  // Don't delete from Radarr/Sonarr either
        }
        // CloudKit deletion succeeded — clean up server two-way sync
        performTwoWaySyncDeletion(item)
        persistDirtyWatchlistState()
        return
    }

    // Owner path: cascade removal to all household members
    val idsToRemove = WatchlistDeletionHelper.idsToRemove(item, items, true).toSet()
    val copiesToRemove = items.filter { idsToRemove.contains(it.id) }
    for (copy in copiesToRemove) {
        items = items.filter { it.id != copy.id }
        pendingDeletionIds = pendingDeletionIds + copy.id
        try {
            cloudKitManager.delete(copy.id, copy.title)
            // Delete pipeline events for removed copy (cleanup)
            try { pipelineEventServerClient.deleteEvents(WatchlistServiceHelpers.uuidString(copy.id)) }
            catch (e: CancellationException) { throw e }
            catch (_: Exception) {}
            AppLogger.info("Owner cascade: removed '${item.title}' from ${household.logName(copy.addedByUserId)}'s watchlist")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.error("Failed to cascade-remove '${item.title}' for ${household.logName(copy.addedByUserId)}: ${WatchlistServiceHelpers.describe(e)}")
            restoreAfterFailedRemoval(copy)
            if (reportingFailure) {
                removalFailure = WatchlistRemovalFailure.message(copy.title, e)
            }
        }
    }
    syncItemsToSettings()

    // Now clean up server two-way sync
    performTwoWaySyncDeletion(item)
    persistDirtyWatchlistState()
}

/**
 * Restoring is idempotent: the id leaves pendingDeletionIds, and the item is appended only when
 * absent, so a repeated failure cannot add it twice.
 */
internal fun WatchlistService.restoreAfterFailedRemoval(item: WatchlistItem) {
    pendingDeletionIds = pendingDeletionIds - item.id
    if (items.none { it.id == item.id }) {
        items = items + item
    }
    syncItemsToSettings()
}

/**
 * Perform two-way sync deletion from Radarr/Sonarr/MDBList.
 * Called after CloudKit deletion succeeds (household member path) or after cascade (owner path).
 */
internal suspend fun WatchlistService.performTwoWaySyncDeletion(item: WatchlistItem) {
    // Delete from Radarr if two-way sync is enabled
    val radarr = watchlistSettings.realRadarrConnection
    val radarrId = item.radarrId
    if (radarr != null && radarr.syncMode == SyncMode.TWO_WAY &&
        radarr.isConnected && radarrId != null && item.mediaType == MediaType.movie) {
        try {
            radarrService.deleteMovie(radarrId, radarr)
            AppLogger.info("Removed '${item.title}' from Radarr (two-way sync)")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.debug("Radarr delete failed for '${item.title}', retrying once: ${WatchlistServiceHelpers.describe(e)}")
            // A single retry after 2000 ms; if that also fails, the deletion is queued by
            // enqueueFailedDeletion rather than thrown.
            delay(2000)
            try {
                radarrService.deleteMovie(radarrId, radarr)
                AppLogger.info("Removed '${item.title}' from Radarr (two-way sync, retry)")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.warning("Failed to remove '${item.title}' from Radarr after retry: ${WatchlistServiceHelpers.describe(e)}")
                enqueueFailedDeletion(item, "radarr", radarrId)
            }
        }
    }

    // Delete from Sonarr if two-way sync is enabled
    val sonarr = watchlistSettings.realSonarrConnection
    val sonarrId = item.sonarrId
    if (sonarr != null && sonarr.syncMode == SyncMode.TWO_WAY &&
        sonarr.isConnected && sonarrId != null &&
        (item.mediaType == MediaType.series || item.mediaType == MediaType.anime)) {
        try {
            sonarrService.deleteSeries(sonarrId, sonarr)
            AppLogger.info("Removed '${item.title}' from Sonarr (two-way sync)")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.debug("Sonarr delete failed for '${item.title}', retrying once: ${WatchlistServiceHelpers.describe(e)}")
            delay(2000)
            try {
                sonarrService.deleteSeries(sonarrId, sonarr)
                AppLogger.info("Removed '${item.title}' from Sonarr (two-way sync, retry)")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.warning("Failed to remove '${item.title}' from Sonarr after retry: ${WatchlistServiceHelpers.describe(e)}")
                enqueueFailedDeletion(item, "sonarr", sonarrId)
            }
        }
    }

    // Delete from MDBList if connected
    val mdblist = watchlistSettings.mdblistConnection
    if (mdblist != null && mdblist.isConnected) {
        val mediaTypeStr = if (item.mediaType == MediaType.movie) "movie" else "show"
        // MDBList deletion has no immediate retry. A count of zero is queued for retry only when
        // there are lists to sync, since with no lists zero is the expected result.
        val removedCount = mdblistService.removeItemFromAllLists(
            mdblist,
            item.tmdbId,
            mediaTypeStr
        )
        if (removedCount > 0) {
            AppLogger.debug("Removed '${item.title}' from $removedCount MDBList list(s)")
        } else if (mdblistService.listsToSync(mdblist).isNotEmpty()) {
            // Nothing was removed although there are lists to sync: queue for retry
            enqueueFailedExternalDeletion(item.tmdbId, item.title, mediaTypeStr, "mdblist")
        }
    }
}

/**
 * Fill an empty overview and a missing backdropPath of [into] from [from],
 * preserving the local value when present.
 */
internal fun WatchlistService.preserveLocalOnlyFields(into: WatchlistItem, from: WatchlistItem) {
    // For overview and backdropPath, preserve local value when present
    if (into.overview.isNullOrEmpty()) into.overview = from.overview
    if (into.backdropPath == null) into.backdropPath = from.backdropPath
}

/**
 * Merge stored fields into an incoming in-memory item so that we
 * don't clobber values the stored item already has.
 */
internal fun WatchlistService.mergeStoredFields(into: WatchlistItem, from: WatchlistItem) {
    // Once Plex confirms downloaded, never clear it.
    if (from.isDownloadedInPlex) into.isDownloadedInPlex = true
    // Don't let a stale in-memory copy clear isArrUnmonitored that the stored item has set.
    if (from.isArrUnmonitored) into.isArrUnmonitored = true
    if (into.radarrId == null) from.radarrId?.let { into.radarrId = it }
    if (into.sonarrId == null) from.sonarrId?.let { into.sonarrId = it }
}

/**
 * Update item status with optional error message and episode tag for TV shows.
 * Routes the change through the pipeline engine's transitionStatus.
 */
suspend fun WatchlistService.updateItemStatus(
    item: WatchlistItem,
    status: WatchlistStatus,
    errorMessage: String? = null,
    episodeTag: RenameSome<String>? = null,
    episodeTitle: RenameSome<String>? = null,
    tmdbEpisodeTag: RenameSome<String>? = null,
    plexRatingKey: String? = null
) {
    // Safety net: never transition to .organized without Plex confirmation or a Plex ratingKey.
    // Allow `.organized` if the stored item is already Plex-confirmed, or if it comes from the
    // active pipeline and a ratingKey is known (from the caller or the mediaLibraryKeys index).
    if (status == ai.zallavel.core.pipeline.WatchlistStatus.organized && !item.isDownloadedInPlex) {
        // The guard reads the stored item, since the passed item may be stale. With no stored
        // item, the passed item's own status is used.
        val storedItem = items.firstOrNull { it.id == item.id }
        val storedIsDownloadedInPlex = storedItem?.isDownloadedInPlex ?: false
        val storedStatus = storedItem?.status ?: item.status
        val isTransitioningFromActivePipeline = ai.zallavel.core.pipeline.WatchlistStatus.awaitingImport.contains(storedStatus)
        if (!storedIsDownloadedInPlex && !isTransitioningFromActivePipeline) {
            AppLogger.warning("⚠️ Blocked .organized transition for '${item.title}' — not confirmed in Plex (isDownloadedInPlex=false) and not from active pipeline (status: ${storedStatus.rawValue})")
            return
        }
        // Coming from the active pipeline without Plex confirmation, a ratingKey is still
        // required, either from the caller or from mediaLibraryKeys.
        if (!storedIsDownloadedInPlex) {
            // A ratingKey from the caller or from the mediaLibraryKeys index is enough.
            val hasCallerKey = !plexRatingKey.isNullOrEmpty()
            val hasIndexedKey = mediaLibraryKeys.itemKey(item.tmdbId) != null
            if (!hasCallerKey && !hasIndexedKey) {
                AppLogger.warning("⚠️ Blocked .organized transition for '${item.title}' (tmdb:${item.tmdbId}) — no Plex ratingKey yet, so \"Watchable\" would show without a Watch Now button. Waiting for Plex reconciliation.")
                return
            }
        }
    }

    // Start from the current stored item's status and fields
    val freshItem = item.copy()
    items.firstOrNull { it.id == item.id }?.let { stored ->
        freshItem.status = stored.status
        mergeStoredFields(freshItem, stored)
    }

    val result = pipelineEngine.transitionStatus(
        freshItem, status, errorMessage,
        episodeTag = episodeTag,
        episodeTitle = episodeTitle,
        tmdbEpisodeTag = tmdbEpisodeTag,
        plexRatingKey = plexRatingKey
    )

    // Only Applied and Unchanged write back locally; every other outcome leaves the list and the
    // revert count as they are.
    val returnedItem: WatchlistItem? = when (result) {
        is PipelineStatusEngine.TransitionOutcome.Applied -> result.item
        is PipelineStatusEngine.TransitionOutcome.Unchanged -> result.item
        is PipelineStatusEngine.TransitionOutcome.InFlight,
        is PipelineStatusEngine.TransitionOutcome.RecentlyApplied,
        is PipelineStatusEngine.TransitionOutcome.Invalid,
        is PipelineStatusEngine.TransitionOutcome.SaveFailed -> null
    }
    if (returnedItem != null) {
        val localItem = returnedItem.copy()
        // The index is looked up again after the suspending transition, and an item removed in the
        // meantime is not re-added.
        items.indexOfFirst { it.id == item.id }.let { idx ->
            if (idx >= 0) {
                mergeStoredFields(localItem, items[idx])
                // An organized item that is not confirmed in Plex is marked as monitored again,
                // because mergeStoredFields may just have set the flag back to true.
                if (status == ai.zallavel.core.pipeline.WatchlistStatus.organized && !localItem.isDownloadedInPlex) {
                    localItem.isArrUnmonitored = false
                }
                items = items.toMutableList().also { it[idx] = localItem }
                syncItemsToSettings()
            }
        }
        // Reset revert cycle count on meaningful progress
        if (status == ai.zallavel.core.pipeline.WatchlistStatus.downloaded ||
            status == ai.zallavel.core.pipeline.WatchlistStatus.organized ||
            status == ai.zallavel.core.pipeline.WatchlistStatus.processing) {
            // Revert cycle counts are keyed by uuid string, and they are reset only for forward
            // statuses.
            revertCycleCount = revertCycleCount - WatchlistServiceHelpers.uuidString(item.id)
            persistRevertCycleCount()
        }
    }
}
