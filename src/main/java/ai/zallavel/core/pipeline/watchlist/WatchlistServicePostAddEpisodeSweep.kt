package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.unmonitorEpisodesAlreadyInLibrary

/**
 * After a series is added to Sonarr, unmonitor the episodes that are already
 * present in the Plex or Jellyfin library.
 */
suspend fun WatchlistService.unmonitorPlexEpisodesAfterAdd(item: WatchlistItem, sonarrId: Int, connection: SonarrConnection) {
    // Both Plex and Jellyfin are passed so episodes present in either library stop being monitored
    // in Sonarr.
    plexService.unmonitorEpisodesAlreadyInLibrary(
        title = item.title, year = item.year, tmdbId = item.tmdbId,
        sonarrId = sonarrId, sonarrService = sonarrService, connection = connection,
        jellyfinLibrary = statusPollingService.jellyfinLibraryService
    )
}
