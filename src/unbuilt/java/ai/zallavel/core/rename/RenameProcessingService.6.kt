package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.plex.PostImportMonitoring

class RenameProcessingService(
    private val watchlistService: CoordinatorWatchlistServiceSeam? = null,
    private val sonarrService: CoordinatorSonarrServiceSeam? = null
) {

    /**
     * Unmonitors the renamed episode in Sonarr, using the Sonarr ID stored in the watchlist item.
     * Failures are logged once per series/episode and not rethrown.
     */
    private suspend fun unmonitorEpisodeInSonarr(tmdbId: Int, parsedInfo: ParsedInfo) {
        // Without both services this method does nothing.
        val watchlist = watchlistService ?: return
        val sonarr = sonarrService ?: return

        // Look up the watchlist item to get the stored Sonarr ID
        val item = getWatchlistItems().find {
            // This matches any media type that shares series TMDB numbering, not only an exact
            // series type.
            it.tmdbId == tmdbId && it.mediaType.sharesTMDBNumbering(MediaType.series)
        } ?: return

        val sonarrId = item.sonarrId ?: return

        // Get Sonarr connection for the targeted API call
        val sonarrConnection = getRealSonarrConnection() ?: return
        if (!sonarrConnection.isConnected) return

        // If season or episode is missing, nothing is marked and the item remains pending.
        val season = parsedInfo.season ?: return
        val episode = parsedInfo.episode ?: return

        // Check via the shared utility whether the episode should be unmonitored
        if (!PostImportMonitoring.shouldUnmonitor(
            unmonitorAfterPlexEnabled = sonarrConnection.unmonitorAfterPlex,
            upgradeExistingFiles = sonarrConnection.upgradeExistingFiles
        )) {
            // Mark as processed without calling Sonarr
            watchlist.markAsArrUnmonitored(item, sonarrId)
            // When unmonitoring is turned off, the item is marked just as after a successful call,
            // so it is not picked up again.
            return
        }

        // Sonarr uses the pre-remap numbering: prefer originalSeason/originalEpisode
        // when available, falling back to season/episode otherwise.
        val sonarrSeason = parsedInfo.originalSeason ?: season
        val sonarrEpisode = parsedInfo.originalEpisode ?: episode

        try {
            sonarr.unmonitorEpisode(sonarrId, sonarrSeason, sonarrEpisode, sonarrConnection)
            // Mark as processed only on successful API response
            watchlist.markAsArrUnmonitored(item, sonarrId)
            // Logs only when a remap changed the numbers, e.g. Sonarr S01E13 against TMDB S02E01.
            if (sonarrSeason != season || sonarrEpisode != episode) {
                AppLogger.debug("Sonarr unmonitor used pre-remap S${sonarrSeason.twoDigits()}E${sonarrEpisode.twoDigits()} (TMDB: S${season.twoDigits()}E${episode.twoDigits()})")
            }
            return
        } catch (unmonitorError: Exception) {
            // The key holds the series ID and the pre-remap numbers, so repeated failures for one
            // episode log only once. The item stays unmarked, so a later rename can try again.
            AppLogger.warningOnce("unmonitor-sonarr-$sonarrId-S${sonarrSeason}E${sonarrEpisode}", "Post-rename unmonitor: failed to unmonitor S${sonarrSeason.twoDigits()}E${sonarrEpisode.twoDigits()} in Sonarr (series ID: $sonarrId): ${unmonitorError.desc()}")
        }
    }
}
