package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.PipelineWatchlistSettings
import ai.zallavel.core.pipeline.ReleaseWait
import ai.zallavel.core.pipeline.WatchlistDeduplicator
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.tmdb.TMDBClientProtocol
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * WatchlistService — loading from the server, the settings mirror, dismissals and the search
 * diagnostics shown on an item. Top-level extensions because polling imports them by name.
 */

/**
 * Full reload from the server. Copies of one title from one member collapse to the copy furthest
 * along the pipeline; items whose delete is still pending stay away.
 */
suspend fun WatchlistService.loadItems() {
    // Set before the fetch; the finally block clears it on every exit path, including
    // cancellation.
    isSyncing = true
    try {
        val fetched = cloudKitManager.fetchAll()
        // An id that no longer comes back from the server has finished its delete.
        val fetchedIds = fetched.mapTo(HashSet()) { it.id }
        // Shrinks the pending set to ids the server still returns. For example, pending {A, B}
        // with only B fetched leaves {B}.
        pendingDeletionIds = pendingDeletionIds.filterTo(HashSet()) { it in fetchedIds }
        // Pending deletes are dropped before deduplication, so such a copy can never be kept as
        // the one furthest along.
        val deduped = WatchlistDeduplicator.deduplicate(fetched.filter { it.id !in pendingDeletionIds })
        val local = items.associateBy { it.id }
        // Flags set locally (Plex confirmed, unmonitored in Arr) are never cleared by a server copy.
        val merged = deduped.items.map { incoming ->
            local[incoming.id]?.let { mergeStoredFields(incoming, it) }
            // mergeStoredFields changes incoming in place, so incoming is kept whether or not a
            // local copy existed.
            incoming
        }
        items = merged
        // Order matters: members and searching state are read from the merged list before it is
        // mirrored to the settings and persisted.
        household.discoverMembers(merged)
        searchingStateManager.reconcile(merged)
        syncItemsToSettings()
        persistDirtyWatchlistState()
    } catch (e: CancellationException) {
        // Rethrown so cancellation reaches the caller instead of being recorded as a load error.
        throw e
    } catch (e: Exception) {
        lastError = WatchlistServiceHelpers.describe(e)
        AppLogger.error("Failed to load watchlist: ${lastError}")
    } finally {
        isSyncing = false
    }
}

/**
 * Reads the changes since the last sync into the list and returns the items that are new to it.
 * Changed items keep their local-only flags; deleted ids leave the list.
 */
suspend fun WatchlistService.loadItemsIncremental(): List<WatchlistItem> {
    // A failed fetch leaves the list as it was and reports no new items.
    val changes = try {
        cloudKitManager.fetchChanges()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        lastError = WatchlistServiceHelpers.describe(e)
        AppLogger.error("Incremental watchlist fetch failed: ${lastError}")
        return emptyList()
    }
    val incoming = changes.changed.filter { it.id !in pendingDeletionIds }
    // Nothing changed: the list, the members and the settings mirror are left as they are.
    if (incoming.isEmpty() && changes.deletedIDs.isEmpty()) return emptyList()

    val deleted = changes.deletedIDs.toSet()
    val current = items.filter { it.id !in deleted }
    val byId = current.associateBy { it.id }
    val added = mutableListOf<WatchlistItem>()
    val updated = current.toMutableList()
    for (item in incoming) {
        val stored = byId[item.id]
        if (stored == null) {
            // A copy of a title this member already has is a duplicate, not an addition.
            if (updated.none { it.tmdbId == item.tmdbId && it.mediaType == item.mediaType && it.addedByUserId == item.addedByUserId }) {
                added += item
                updated += item
            }
        } else {
            mergeStoredFields(item, stored)
            // indexOfFirst cannot be -1 here: stored came from current, and updated started as a
            // copy of current.
            updated[updated.indexOfFirst { it.id == item.id }] = item
        }
    }
    items = updated
    household.discoverMembers(updated)
    syncItemsToSettings()
    // Only additions are returned. Changed items are not, so processNewItems never sends them on
    // again.
    return added
}

/** Sends each new item on to Radarr or Sonarr, one after another. */
suspend fun WatchlistService.processNewItems(newItems: List<WatchlistItem>) {
    for (item in newItems) {
        // The stored copy may have moved on since the list was read.
        val current = items.firstOrNull { it.id == item.id } ?: continue
        processWatchlistItem(current)
    }
}

/** Mirrors the list into the settings, where the views and the widgets read it. */
fun WatchlistService.syncItemsToSettings() {
    // Assigns the whole list; every change to items is followed by a call here so the views see
    // it.
    watchlistSettings.watchlistItems = items
}

fun WatchlistService.getWatchlistSettings(): PipelineWatchlistSettings = watchlistSettings

/** Whether the user removed this title (by TMDB or TVDB id), so it must not be sent on again. */
fun WatchlistService.isItemDismissed(item: WatchlistItem): Boolean {
    // Any media type other than movie is checked under "show".
    val mediaTypeStr = if (item.mediaType == MediaType.movie) "movie" else "show"
    // Non-positive ids are not looked up.
    if (item.tmdbId > 0 && watchlistSettings.isSyncItemDismissed(item.tmdbId, mediaTypeStr)) return true
    // The TVDB id is checked only when the TMDB check found no dismissal.
    val tvdbId = item.tvdbId ?: return false
    return tvdbId > 0 && watchlistSettings.isSyncItemDismissedByTvdb(tvdbId, mediaTypeStr)
}

/** Every member's copy of one title. */
fun WatchlistService.householdCopies(tmdbId: Int, mediaType: MediaType): List<WatchlistItem> =
    items.filter { it.tmdbId == tmdbId && it.mediaType == mediaType }

suspend fun WatchlistService.refreshPlexLibraryIndex() {
    updatePlexLibraryIndex()
}

/** Fills poster, backdrop, overview and genres from TMDB for items that lack a poster or overview. */
suspend fun WatchlistService.enrichMissingMetadata(tmdbClient: TMDBClientProtocol) {
    var changed = false
    // An empty overview counts as missing, just like a null one. filter builds a new list, so
    // mutateItem can replace entries while the loop runs.
    for (item in items.filter { it.posterPath == null || it.overview.isNullOrEmpty() }) {
        val metadata = try {
            WatchlistServiceHelpers.fetchMetadata(item.tmdbId, item.title, item.year, item.mediaType, tmdbClient)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.debug("Metadata enrichment failed for '${item.title}': ${WatchlistServiceHelpers.describe(e)}")
            // A failed fetch skips only this item; the loop goes on with the rest.
            null
        } ?: continue
        // Null when the item has gone from the list in the meantime; then nothing is saved.
        val updated = mutateItem(item.id) { WatchlistServiceHelpers.apply(metadata, it) } ?: continue
        cloudKitManager.debouncedSave(updated)
        changed = true
    }
    // Mirrored once at the end rather than once per item.
    if (changed) syncItemsToSettings()
}

/** Shows why a search has not found anything yet on the item (its error message). */
fun WatchlistService.recordSearchDiagnostic(item: WatchlistItem, message: String) {
    setErrorMessage(item.id) { message }
}

/** As [recordSearchDiagnostic], but leaves a message that is already there. */
fun WatchlistService.recordSearchDiagnosticIfNone(item: WatchlistItem, message: String) {
    // Keeps an existing message of any kind.
    setErrorMessage(item.id) { it ?: message }
}

fun WatchlistService.clearSearchDiagnostic(item: WatchlistItem) {
    setErrorMessage(item.id) { null }
}

/** Clears the message only when it is a release wait ("not released until ..."). */
fun WatchlistService.clearReleaseWaitDiagnostic(item: WatchlistItem) {
    // Every other kind of message stays.
    setErrorMessage(item.id) { if (ReleaseWait.isReleaseWait(it)) null else it }
}

/** Writes the message only when it changes, then mirrors and saves the item. */
private fun WatchlistService.setErrorMessage(id: UUID, next: (String?) -> String?) {
    val current = items.firstOrNull { it.id == id } ?: return
    val message = next(current.errorMessage)
    // An unchanged message causes no write, no mirror and no save, so repeating the same
    // diagnostic costs nothing.
    if (message == current.errorMessage) return
    val updated = mutateItem(id) { it.errorMessage = message } ?: return
    syncItemsToSettings()
    cloudKitManager.debouncedSave(updated)
}

/** Keeps the retry timer off an item whose retries ran out, for the next 30 minutes. */
fun WatchlistService.markAsRetryExhausted(id: UUID) {
    // A later mark for the same id replaces the earlier time.
    recentlyExhaustedItemIds = recentlyExhaustedItemIds + (id to now())
    persistDirtyWatchlistState()
}

fun WatchlistService.setRadarrOnline(online: Boolean) {
    radarrOnline = online
}
