package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay

class RenameProcessingService(
    private val watchlistService: CoordinatorWatchlistServiceSeam? = null,
    private val plexService: PlexServiceSeam? = null,
    private val pipelineStatusEngine: PipelineStatusEngineSeam? = null
) {

    /**
     * Records the episode as announced only when both a Plex rating key and an episode tag are
     * present; otherwise it does nothing.
     */
    private fun recordAnnouncementIfConfirmed(
        item: CoordinatorWatchlistItem,
        epTag: RenameSome<String>?,
        plexRatingKey: String?
    ) {
        plexRatingKey ?: return
        val tag = epTag?.value ?: return
        watchlistService?.recordAnnouncedPlexEpisode(item, tag)
    }

    // Best-effort Plex rating key resolution for an episode: polls Plex up to 6 times,
    // 5 seconds apart, and returns null when Plex is unavailable or the episode never
    // shows up with a rating key.
    private suspend fun resolveEpisodeRatingKey(tmdbId: Int, title: String, year: Int?, season: Int, episode: Int): String? {
        val plex = plexService ?: return null
        if (!plex.isConnected) return null
        val epTag = episodeTagOf(season, episode)
        repeat(6) { attempt ->
            val match = plex.isEpisodeInPlex(title, year, tmdbId, season, episode)
            // Only the entry with the exact requested season and episode counts; a null episode
            // list yields no key.
            val key = match.episodes
                ?.firstOrNull { it.seasonNumber == season && it.episodeNumber == episode }
                ?.ratingKey
            // A match with a null or empty rating key counts as not found and is retried.
            if (match.found && !key.isNullOrEmpty()) {
                AppLogger.info("Plex ratingKey resolved for $title $epTag: $key (attempt ${attempt + 1}/6)")
                return key
            }
            // No wait follows the last attempt, so the longest run is five 5-second delays, about
            // 25 seconds, before giving up.
            if (attempt < 5) {
                delay(5_000)
            }
        }
        AppLogger.info("Plex ratingKey not yet available for $title $epTag after 6 attempts — notification will proceed without it")
        return null
    }

    // Verify Plex matched the rating key to the expected TMDB id, and re-match it when Plex
    // decided on a different title. Best-effort: returns quietly when Plex isn't configured
    // or the match was already correct.
    private suspend fun correctPlexMatch(item: CoordinatorWatchlistItem, ratingKey: String, tmdbId: Int) {
        val plex = plexService ?: return
        val correction = plex.correctMatch(
            ratingKey,
            tmdbId,
            // The announcement's own year is passed along for the re-match.
            item.year
        )
        // A null wasMismatched is treated like false, so nothing is logged or emitted.
        if (correction.wasMismatched != true) return
        AppLogger.warning(
            "Plex match check: '${item.title}' (tmdb:$tmdbId) ratingKey $ratingKey " +
                "was matched to another title — re-match: $correction"
        )
        // Record the correction as a pipeline event so the rename timeline shows it.
        val note = PlacedFileWatchdog.rematchNote(item.title, correction) ?: return
        pipelineStatusEngine?.emitEvent(
            item = item,
            eventType = RenamePipelineEventType.info,
            message = note,
            severity = if (correction.isCorrected) RenamePipelineSeverity.info else RenamePipelineSeverity.warning
        )
    }

    // Best-effort Plex ratingKey resolution for a movie. Same shape as
    // resolveEpisodeRatingKey: up to 6 attempts, 5 seconds apart, null when Plex is
    // unavailable or the movie is never found with a rating key.
    private suspend fun resolveMovieRatingKey(tmdbId: Int, title: String, year: Int?, fileName: String? = null): String? {
        val plex = plexService ?: return null
        if (!plex.isConnected) return null
        // The "?" is only for log text; the real nullable year is still passed to Plex.
        val yearText = year?.toString() ?: "?"
        repeat(6) { attempt ->
            val match = plex.isMovieInPlex(title, year, tmdbId, fileName)
            val key = match.ratingKey
            if (match.found && !key.isNullOrEmpty()) {
                AppLogger.info("Plex ratingKey resolved for $title ($yearText): $key (attempt ${attempt + 1}/6)")
                return key
            }
            if (attempt < 5) {
                delay(5_000)
            }
        }
        AppLogger.info("Plex ratingKey not yet available for $title ($yearText) after 6 attempts — Plex reconciliation will backfill")
        return null
    }

    companion object {
        // The rejected-file name `.orgo-rejected-<uuid>-<original-name>`: the UUID makes
        // each set-aside unique so repeated failures never collide, and the original-name
        // suffix preserves provenance. The dot-prefix keeps the file hidden.
        fun setAsideURL(fileURL: File): File {
            // absoluteFile ensures a parent directory exists even for a bare relative name, so the
            // set-aside lands beside the original.
            val parent = fileURL.absoluteFile.parentFile
            // Locale.ROOT keeps the uppercasing the same whatever the device's default locale is.
            val id = UUID.randomUUID().toString().uppercase(Locale.ROOT)
            return File(parent, ".orgo-rejected-" + id + "-" + fileURL.name)
        }
    }
}
