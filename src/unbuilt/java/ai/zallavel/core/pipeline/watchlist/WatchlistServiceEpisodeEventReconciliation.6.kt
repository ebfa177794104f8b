package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.Severity
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.ParsedInfo
import ai.zallavel.core.rename.RenameSome
import kotlinx.coroutines.delay
import java.util.UUID

/** Link a renamed file to a family-shared watchlist item. */
suspend fun WatchlistService.linkRenamedFile(tmdbId: Int, mediaType: MediaType, parsedInfo: ParsedInfo) {
    // Every household copy of the same TMDB id and media type is advanced independently.
    for (item in householdCopies(tmdbId, mediaType)) {
        linkRenamedFile(item.id, parsedInfo)
    }
}

private suspend fun WatchlistService.linkRenamedFile(itemId: UUID, parsedInfo: ParsedInfo) {
    // Look up fresh state — the item may have transitioned since the call started
    val item = items.firstOrNull { it.id == itemId } ?: return
    val tmdbId = item.tmdbId

    // Episodic items are linked in any status; other items only while awaiting import.
    val isEpisodic = item.mediaType == MediaType.series || item.mediaType == MediaType.anime
    val canLink = isEpisodic || item.status in WatchlistStatus.awaitingImport
    if (!canLink) return

    // Extract episode info from renamed file
    val season = parsedInfo.season
    val episode = parsedInfo.episode
    // A tag is only built when both season and episode are present; otherwise the events carry no
    // tag.
    val episodeTag = if (season != null && episode != null) {
        RenameSome(w2EpisodeTag(season, episode))
    } else null
    // An empty episode title is treated like a missing one.
    val episodeName = RenameSome(parsedInfo.episodeTitle?.takeIf { it.isNotEmpty() })

    // Completed episodic items (fully organized) still get an episode-level
    // event. Emit the event but do NOT change the item's status.
    if (isEpisodic && item.status == WatchlistStatus.organized) {
        // The from/to pair is fixed rather than read from the item, so this records an episode
        // event without a real transition.
        pipelineEngine.emitEvent(
            item = item,
            eventType = EventType.statusChanged,
            fromStatus = WatchlistStatus.processing,
            toStatus = WatchlistStatus.organized,
            title = "${item.title} ${episodeTag?.value ?: ""} is ready to be watched",
            severity = Severity.info,
            episodeTag = episodeTag,
            episodeName = episodeName
        )
        return
    }

    // Step 1: If the file appeared while the item is still downloading (race condition),
    // first progress to downloaded before we advance further.
    if (item.status in WatchlistStatus.inFlightWithArr) {
        // Re-reads the item because the earlier snapshot may be stale; skips the bump if another
        // path already moved it past downloading.
        val preCheck = items.firstOrNull { it.id == itemId }
        if (preCheck != null && preCheck.status in WatchlistStatus.inFlightWithArr) {
            updateItemStatus(item = preCheck, toStatus = WatchlistStatus.downloaded, episodeTag = episodeTag, episodeName = episodeName)
            // Spaces out consecutive status changes so they are not emitted back to back.
            delay(200)
        }
    }

    // Step 2: If item has been downloaded, transition to processing
    val postD = items.firstOrNull { it.id == itemId }
    if (postD != null && postD.status == WatchlistStatus.downloaded) {
        updateItemStatus(item = postD, toStatus = WatchlistStatus.processing, episodeTag = episodeTag, episodeName = episodeName)
        // Short pause before the next status change
        delay(200)
    }

    // Step 3: processing → organized (with episode tag)
    val postP = items.firstOrNull { it.id == itemId }
    if (postP != null && postP.status == WatchlistStatus.processing) {
        updateItemStatus(item = postP, toStatus = WatchlistStatus.organized, episodeTag = episodeTag, episodeName = episodeName)
    }

    // Logs the initial snapshot's title even if no transition happened.
    AppLogger.info("Linked renamed file to watchlist item '${item.title}' (tmdb:$tmdbId)")
}
