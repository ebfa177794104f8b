/*
 * Awaits WatchlistService.updatePlexLibraryIndex and returns its PlexIndexOutcome to the caller
 * unchanged.
 */
package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.media.plex.PlexIndexOutcome

internal suspend fun runPlexLibraryIndex(service: WatchlistService): PlexIndexOutcome {
    return service.updatePlexLibraryIndex()
}
