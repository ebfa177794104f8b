package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import java.io.File

// This file shows part of the class RenameProcessingService. This part holds the path that rejects an
// unplayable release: it checks the audio, then trashes the file and asks Sonarr or Radarr for a replacement.
// Members of the class used here and declared in other parts:
//   private fun getWatchlistItems(): List<CoordinatorWatchlistItem>
//   fun unmark(url: File)
//   private suspend fun removeUnplayableFile(fileURL: File): UnplayableRemoval?
//   private suspend fun replacementRoute(result: RenamerResult, mediaType: MediaType, watchlistItem: CoordinatorWatchlistItem?): ReplacementRoute
//   private sealed class ReplacementRoute: Episode, Movie, Unavailable
//   private sealed class UnplayableRemoval: SetAside, Trashed
class RenameProcessingService(
    private val libraryIndex: LibraryIndexSeam? = null,
    private val settings: RenameCoordinatorSettings? = null,
    private val renamer: RenamerServiceSeam? = null,
    private val sonarrService: CoordinatorSonarrServiceSeam? = null,
    private val radarrService: CoordinatorRadarrServiceSeam? = null,
    private val plexService: CoordinatorPlexServiceSeam? = null,
    private val watchlistService: CoordinatorWatchlistServiceSeam? = null,
    private val sonarrConnections: () -> List<SonarrConnection> = { emptyList() },
    private val radarrConnections: () -> List<RadarrConnection> = { emptyList() },
    private val plexConnections: () -> List<PlexConnection> = { emptyList() },
    private val statusPollingService: StatusPollingServiceSeam? = null,
    private val pipelineStatusEngine: PipelineStatusEngineSeam? = null,
    private val permanentFailureHandlingEngine: PermanentFailureHandlingEngineSeam? = null,
    private val audioHealthCheck: AudioHealthCheckSeam? = null,
) {

    /**
     * Rejects the file outright when [audioHealthCheck] judges it unplayable, routing it to Sonarr or
     * Radarr to blocklist and find a replacement.
     *
     * @return a one-line reason describing what was found, or null when the file is left in place.
     */
    suspend fun rejectIfUnplayable(
        result: RenamerResult,
        mediaType: MediaType,
    ): String? {
        val fileURL = result.newURL
        val filename = fileURL.name

        // Without an audio check the verdict is Inconclusive, which never counts as a bad release,
        // so the file is always kept.
        val verdict = audioHealthCheck?.evaluate(fileURL)
            ?: AudioHealthVerdict.Inconclusive("no audio health check on this platform")

        if (!verdict.isBadRelease) {
            when (verdict) {
                is AudioHealthVerdict.Inconclusive ->
                    AppLogger.debug("Audio check skipped for '$filename': ${verdict.reason}")
                else ->
                    AppLogger.debug("Audio check passed for '$filename': ${verdict.summary}")
            }

            // Null tells the caller the file stays where it is and nothing was rejected.
            return null
        }

        // TMDB ids only mean one thing per media type, so the TV/movie branch has to be honoured when
        // looking the item up.
        val tmdbId = result.chosenMatch.id
        // A missing watchlist item is allowed: the replacement route is still worked out, and only
        // the watchlist event and the movie re-grab intent are skipped.
        val watchlistItem = getWatchlistItems().find { it.tmdbId == tmdbId && sharesTMDBNumbering(it.mediaType, mediaType) }

        val route = replacementRoute(result, mediaType, watchlistItem)

        // Nothing would fetch another copy, so trashing the file would only destroy it. Leave it in place.
        if (route is ReplacementRoute.Unavailable) {
            AppLogger.warning(
                "Unplayable release '$filename' — ${verdict.summary}. Leaving it in place: ${route.reason}, so trashing it would destroy the only copy without anything fetching another.",
            )

            return null
        }

        AppLogger.warning("Unplayable release '$filename' — ${verdict.summary}. Trashing, blocklisting and searching for a replacement.")

        // Remove the file before asking Sonarr/Radarr to replace it.
        val removal = removeUnplayableFile(fileURL)

        // The file could not be removed: neither blocklist it nor request a replacement.
        if (removal == null) {
            AppLogger.error(
                "Unplayable release '$filename' could not be removed, so it has NOT been blocklisted and no replacement was requested. The file is still in the library and will still play silent.",
            )

            return null
        }

        // The file is only unmarked once removal has succeeded; a failed removal returns earlier
        // with the mark intact.
        unmark(fileURL)

        // These steps run before the blocklist call, so Plex gating and the re-grab intent are in
        // place before a new release can arrive.
        when (route) {
            is ReplacementRoute.Episode ->
                statusPollingService?.suspendPlexGateForReplacement(route.sonarrId, route.season, route.episode)

            is ReplacementRoute.Movie ->
                watchlistItem?.let { watchlistService?.openReGrabIntentForRejectedRelease(it) }

            is ReplacementRoute.Unavailable -> Unit
        }

        var replaced = false

        // Route is Movie or Episode here, since Unavailable returned earlier; the Unavailable
        // branches only keep the when exhaustive.
        when (route) {
            is ReplacementRoute.Movie ->
                try {
                    // A failure is logged instead of thrown, because the file is already gone and
                    // the event below still has to report it.
                    radarrService!!.blocklistAndSearch(route.tmdbId, route.connection)

                    // Set only after the call returns, so a thrown exception leaves replaced false
                    // and the event says no replacement was requested.
                    replaced = true
                } catch (e: Exception) {
                    AppLogger.error("Radarr blocklist failed for unplayable '$filename': ${desc(e)}")
                }

            is ReplacementRoute.Episode ->
                try {
                    sonarrService!!.blocklistAndSearchEpisode(route.sonarrId, route.season, route.episode, route.connection)

                    replaced = true
                } catch (e: Exception) {
                    AppLogger.error("Sonarr blocklist failed for unplayable '$filename': ${desc(e)}")
                }

            is ReplacementRoute.Unavailable -> Unit
        }

        watchlistItem?.let { item ->
            val season = result.parsedInfo.season
            val episode = result.parsedInfo.episode
            // The tag needs both season and episode; for a movie, or an episode with a missing
            // number, it is null and the message leaves it blank.
            val episodeTag = if (season != null && episode != null) episodeTagOf(season, episode) else null
            // Both fragments carry their own leading punctuation so they join directly onto the
            // removal description.
            val outcome = if (replaced) " and a different release is being searched for." else ", but a replacement could not be requested — Sonarr or Radarr was unreachable."

            pipelineStatusEngine?.emitEvent(
                item, RenamePipelineEventType.error,
                message = "${item.title} ${episodeTag ?: ""}: the release had no usable audio, so it was ${removal.userDescription}$outcome",
                severity = RenamePipelineSeverity.warning,
                season = RenameSome(episodeTag),
                episodeTitle = RenameSome(result.chosenMatch.title),
            )
        }

        // The summary is returned even when the blocklist call failed, because the file has
        // already been removed either way.
        return verdict.summary
    }
}
