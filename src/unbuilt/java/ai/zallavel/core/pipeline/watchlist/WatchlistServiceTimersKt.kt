package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.plex.PlexIndexFingerprint
import ai.zallavel.core.media.plex.PlexIndexOutcome
import ai.zallavel.core.media.plex.PlexLaunchRestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// Updates the Plex library index: reads each movie and show library, saves the index when its
// fingerprint changed, and logs a summary.
public suspend fun WatchlistService.updatePlexLibraryIndex(): PlexIndexOutcome {
    if (!plexService.canReadLibraries) {
        AppLogger.debug("[PlexIndex] Skipping index — Plex is not ready to be read yet")
        return PlexIndexOutcome.NOT_READY
    }
    
    val userId = household.userId
    
    // Get all libraries (movie + show)
    val allLibraries = plexService.libraries.value.filter { 
        it.type == "movie" || it.type == "show"
    }
    
    if (allLibraries.isEmpty()) {
        AppLogger.debug("Library index skipped — no data returned", tag = "WL.2")
        return PlexIndexOutcome.NO_LIBRARIES
    }
    
    var totalItems = 0
    var totalWithId = 0
    var totalMissing = 0
    var failedLibraries = 0
    
    // Collect all ratingKeys across all libraries
    val allRatingKeys = mutableMapOf<Int, String>()
    
    // Gather every library's data first; the CloudKit uploads wait until the fingerprint
    // shows that the index changed.
    val pending = mutableListOf<PendingPlexIndex>()
    for (library in allLibraries) {
        try {
            val items = plexService.fetchAllLibraryItems(library)
            
            // Items without a TMDB id are left out of the id list
            val tmdbIds = items.mapNotNull { it.tmdbId }
            // Derive titles from items
            val titles = items.map { item ->
                if (item.year != null) {
                    "${item.title.lowercase()}|${item.year}"
                } else {
                    // Title keys look like "heat|1995", or just "heat" when the year is unknown.
                    item.title.lowercase()
                }
            }
            
            totalItems += items.size
            totalWithId += tmdbIds.size
            totalMissing += items.size - tmdbIds.size
            
            // Collect ratingKeys for this library
            for (item in items) {
                if (item.tmdbId != null && item.ratingKey != null && item.ratingKey.isNotEmpty()) {
                    // A TMDB id found in several libraries keeps the ratingKey of the last library
                    // read.
                    allRatingKeys[item.tmdbId] = item.ratingKey
                }
            }
            
            pending += PendingPlexIndex(library.key, library.type, tmdbIds, titles, items.size)
        } catch (e: Exception) {
            // Cancellation is rethrown so the catch-all below never swallows coroutine
            // cancellation as a failed library.
            if (e is CancellationException) throw e
            // A network blip abandons the whole index pass instead of counting as a failed library.
            if (PlexLaunchRestore.isNetworkBlip(e)) {
                AppLogger.debug("[PlexIndex] Plex unreachable — index pass abandoned", tag = "WL.2")
                return PlexIndexOutcome.UNREACHABLE
            }
            // A failed library adds nothing to pending, so it drops out of the fingerprint, and
            // that alone can make the index count as changed.
            failedLibraries++
            AppLogger.error("[PlexIndex] Failed to index library ${library.title}: ${e.localizedDescriptionText()}")
            // Continue with other libraries even if one fails
        }
    }
    
    // Safety: don't overwrite valid CloudKit data with empty results
    if (totalItems == 0 && lastValidPlexIndexCount > 0) {
        AppLogger.debug("Library index skipped — empty result detected", tag = "WL.2")
        return PlexIndexOutcome.NO_LIBRARIES
    }
    
    // The count is never reset to zero here, so after one non-empty pass every empty pass returns
    // NO_LIBRARIES.
    if (totalItems > 0) {
        lastValidPlexIndexCount = totalItems
    }
    
    // Push the ratingKey index for deeplinks whenever there is one
    if (allRatingKeys.isNotEmpty()) {
        // This push runs on every pass, whether or not the fingerprint moved.
        plexTokenSync.pushRatingKeyIndex(allRatingKeys.toMap())
    }
    
    // The fingerprint covers each library's key, type, id count and item count.
    val fingerprint = PlexIndexFingerprint.of(pending.map { p ->
        PlexIndexFingerprint.Entry(p.libraryKey, p.libraryType, p.tmdbIds.size, p.itemCount)
    })
    // Library indexes are only rewritten when the fingerprint moved since the last sync.
    val indexChanged = fingerprint != lastSyncedPlexIndexFingerprint
    if (indexChanged) {
        pending.forEachIndexed { index, entry ->
            cloudKitManager.savePlexLibraryIndex(
                userId = userId,
                libraryId = entry.libraryKey,
                libraryType = entry.libraryType,
                tmdbIds = entry.tmdbIds,
                titles = entry.titles,
                totalSize = entry.itemCount
            )
            // Stagger library writes
            if (index < pending.size - 1) {
                // There is no wait after the last library, so three libraries add two seconds.
                delay(1000)
            }
        }
        // The fingerprint is recorded only after every save returns, so a save that throws leaves
        // the old value and the next pass rewrites everything again.
        lastSyncedPlexIndexFingerprint = fingerprint
        // Drop the cached library index so the next read fetches the new one.
        cloudKitManager.invalidatePlexLibraryCache()
    }
    // Persist Plex server config only when the index moved. selectedSections holds the numeric
    // keys of all libraries.
    val currentServer = plexService.selectedServer.value
    if (indexChanged && currentServer != null) {
        // This reads all libraries, not only movie and show ones, and drops keys that are not
        // whole numbers.
        val sectionIds = plexService.libraries.value.mapNotNull { it.key.toIntOrNull() }
        cloudKitManager.saveOwnerPlexConfig(
            ownerUserId = userId,
            serverId = currentServer.id,
            serverName = currentServer.name,
            baseUrl = currentServer.baseUrl,
            accessToken = currentServer.accessToken,
            ratingKeyIndex = allRatingKeys.toMap(),
            selectedSections = sectionIds
        )
    }
    
    // Summary — only when numbers change
    val currentSummary = "${allLibraries.size}|${totalItems}|${totalWithId}|${totalMissing}|${allRatingKeys.size}|${failedLibraries}"
    // Any change in these six counts, failures included, logs the summary again.
    if (currentSummary != lastLoggedPlexIndexSummary) {
        lastLoggedPlexIndexSummary = currentSummary
        AppLogger.debug("Library index complete", tag = "WL.3")
    }

    return PlexIndexOutcome.INDEXED
}
