package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.pipeline.StaleFileRecord
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.watchlist.knownPlexEpisodeTags
import ai.zallavel.core.server.EpisodeSearchRequestRecord

/**
 * Clears the stale file record Sonarr holds on the requested episode and searches again, but only
 * when Plex is reachable, its answer was read cleanly, and [StaleFileRecord.blocksRequest] says the
 * record is what stands in the way.
 *
 * One attempt per request. When the record cannot be cleared, the release that
 * [StaleFileRecord.pickRelease] finds held back by that record alone is grabbed instead.
 *
 * Returns true when the record was cleared and searched past, or a release was grabbed.
 */
@Suppress("CyclomaticComplexMethod")
suspend fun StatusPollingService.retryPastStaleFileRecord(
    request: EpisodeSearchRequestRecord,
    sonarrId: Int,
    matchedItem: WatchlistItem?,
    label: String,
    connection: SonarrConnection,
): Boolean {
    // One attempt per request name, whatever the earlier outcome was.
    if (request.recordName in staleFileRecordRetried) return false
    try {
        val episode = sonarrService.fetchEpisodes(sonarrId, connection)
            .firstOrNull { it.seasonNumber == request.season && it.episodeNumber == request.episode }
        if (episode == null) return false

        // With no matched watchlist item, the episode counts as not reported.
        val reportedByTraktist = matchedItem?.let { item ->
            request.episodeTag in knownPlexEpisodeTags(watchlistService, item)
        } ?: false
        // Without a connection and at least one library, absence from Plex proves nothing, so no
        // record is treated as stale.
        val plexReachable = plexService.connectionState.value.isConnected &&
            plexService.libraries.value.isNotEmpty()
        if (!plexReachable) return false

        val plexCheck = plexService.isEpisodeInPlex(
            request.seriesTitle, matchedItem?.year,
            request.tmdbId, request.season, request.episode,
        )
        // A failed read is not evidence of absence.
        if (plexCheck.unreachable) return false

        // A null hasFile counts as no file.
        if (!StaleFileRecord.blocksRequest(
                episode.hasFile == true,
                episode.episodeFileId,
                plexCheck.ratingKey != null,
                plexCheck.found,
                reportedByTraktist,
            )
        ) {
            return false
        }

        // Marked before clearing, so a failed clear, a failed search or the fallback grab never
        // leads to a second attempt for this request.
        staleFileRecordRetried = staleFileRecordRetried + request.recordName
        try {
            sonarrService.clearEpisodeFileRecord(sonarrId, request.season, request.episode, connection)
            sonarrService.triggerEpisodeSearch(sonarrId, request.season, request.episode, connection)
            AppLogger.info(
                "Episode request $label: Sonarr held a file record Plex does not have, which refused " +
                    "every release; cleared it and searched again",
            )
            return true
        } catch (e: Exception) {
            // Cancellation must propagate and not be treated as a failed clear.
            rethrowIfCancellation(e)
            // Clearing or searching failed: grab the release that only the stale record was refusing.
            val releases = sonarrService.fetchInteractiveReleasesByEpisode(episode.id, connection)
            val release = StaleFileRecord.pickRelease(releases)
            val guid = release?.guid
            val indexerId = release?.indexerId
            // A grab needs both guid and indexerId. Without either, the release cannot be grabbed.
            if (release == null || guid == null || indexerId == null) {
                AppLogger.info(
                    "Episode request $label: Sonarr's stale file record could not be cleared (" +
                        e.localizedDescriptionText() + ") and no release is held back by it alone",
                )
                return false
            }
            sonarrService.grabRelease(guid, indexerId, connection)
            val title = release.title ?: guid
            AppLogger.info(
                "Episode request $label: Sonarr held a file record Plex does not have and would not clear it; " +
                    "grabbed '$title', which only that record was refusing",
            )
            return true
        }
    } catch (e: Exception) {
        // Covers episode lookup, the Plex check and a failing fallback grab. Each is logged and
        // reported as false.
        rethrowIfCancellation(e)
        AppLogger.info(
            "Episode request $label: could not clear a stale Sonarr file record: " +
                e.localizedDescriptionText(),
        )
    }
    return false
}
