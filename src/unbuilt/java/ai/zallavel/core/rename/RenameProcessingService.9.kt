package ai.zallavel.core.rename

import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.logging.AppLogger
import java.io.File
import java.util.Locale
import java.util.UUID

internal class RenameProcessingService(
    private val watchlistService: CoordinatorWatchlistServiceSeam?,
    private val statusPollingService: StatusPollingServiceSeam?,
    private val pipelineStatusEngine: PipelineStatusEngineSeam?,
    private val placedFileLedger: PlacedFileLedgerSeam?,
) {

    companion object {
        /** Builds a unique hidden sibling path used to set a rejected file aside. */
        fun setAsideURL(fileURL: File): File {
            val parent = fileURL.absoluteFile.parentFile
            val marker = UUID.randomUUID().toString().uppercase(Locale.ROOT)
            // The random uppercase UUID keeps repeated set-asides of the same name from colliding,
            // and the leading dot hides the file; it stays in the same directory so a move is a
            // rename on one volume.
            return File(parent, ".orgo-rejected-" + marker + "-" + fileURL.name)
        }
    }

    /** Links a rename result to its watchlist item: resolves the Plex rating key,
     *  announces TV episodes that land on an already organized item, and moves
     *  the item to `organized`. */
    private suspend fun linkToWatchlistItem(renamerResult: RenamerResult) {
        val tmdbId = renamerResult.chosenMatch.id
        val watchlist = watchlistService ?: return
        val mediaType = effectiveMediaType(renamerResult)
        val matchingItem = watchlist.items.firstOrNull {
            // Matches on TMDB id only within media types that share TMDB numbering, since the same
            // id can mean different titles across types.
            it.tmdbId == tmdbId && sharesTMDBNumbering(it.mediaType, mediaType)
        } ?: return

        // Series and anime are both treated as TV; anything else follows the movie path.
        val isTv = matchingItem.mediaType == MediaType.series || matchingItem.mediaType == MediaType.anime
        // Movies are only linked while the item still waits for an import.
        if (!isTv && matchingItem.status !in WatchlistStatus.awaitingImport) return

        AppLogger.info(
            "Watchlist match found: '" + renamerResult.newURL.name +
                "' matches watchlist item '" + matchingItem.title + "'"
        )

        val parsed = renamerResult.parsedInfo
        val ps = parsed.season
        val pe = parsed.episode
        val epTag = if (ps != null && pe != null) RenameSome(episodeTagOf(ps, pe)) else null
        val pt = parsed.episodeTitle
        // An empty episode title is wrapped as an explicit null rather than left absent, so the
        // update clears any earlier title.
        val epTitle: RenameSome<String?> = if (pt != null && pt.isNotEmpty()) RenameSome(pt) else RenameSome(null)
        val tmdbEp = parsed.tmdbEpisodeNumber
        val tmdbEpTag = if (ps != null && tmdbEp != null) RenameSome(episodeTagOf(ps, tmdbEp)) else null

        var plexRatingKey: String? = null
        // A TV result without both season and episode gets no rating key.
        if (isTv && ps != null && pe != null) {
            plexRatingKey = resolveEpisodeRatingKey(tmdbId, matchingItem.title, matchingItem.year, ps, pe)
        } else if (!isTv) {
            plexRatingKey = resolveMovieRatingKey(
                tmdbId,
                matchingItem.title,
                matchingItem.year,
                renamerResult.newURL.name,
            )
            val key = plexRatingKey
            if (key != null) {
                // Only movies get their Plex match corrected, and only once a rating key was
                // found.
                correctPlexMatch(matchingItem, key, tmdbId)
            }
        }

        // An organized TV item is not moved again; each further episode is announced as an event
        // instead.
        if (isTv && matchingItem.status == WatchlistStatus.organized) {
            val tag = epTag?.value
            if (tag != null && ps != null && pe != null) {
                // A repeat of a tag Plex already knows, or a replacement Sonarr requested, counts
                // as a file swap and is not announced again.
                if (PlexEpisodeLedger.isReplacementImport(
                        watchlist.knownPlexEpisodeTags(matchingItem),
                        tag,
                        statusPollingService?.isReplacementRequested(matchingItem.sonarrId, ps, pe) ?: false,
                    )
                ) {
                    AppLogger.info(
                        matchingItem.title + " " + tag +
                            " was already announced; this import replaced the file, so no new Ready to Watch"
                    )
                    return
                }
            }
            pipelineStatusEngine?.emitEvent(
                matchingItem,
                RenamePipelineEventType.statusChanged,
                WatchlistStatus.processing,
                WatchlistStatus.organized,
                matchingItem.title + " " + (epTag?.value ?: "") + " is ready to be watched",
                RenamePipelineSeverity.info,
                epTag,
                epTitle,
                plexRatingKey,
                tmdbEpTag,
            )
            recordAnnouncementIfConfirmed(matchingItem, epTag, plexRatingKey)
            return
        }

        if (plexRatingKey != null) {
            watchlist.markAsAvailableInPlex(matchingItem)
        } else if (matchingItem.status != WatchlistStatus.organized) {
            placedFileLedger?.record(matchingItem.id, matchingItem.mediaType, renamerResult.newURL.path)
        }

        if (matchingItem.status == WatchlistStatus.organized) return
        watchlist.updateItemStatus(
            matchingItem,
            WatchlistStatus.organized,
            episodeTag = epTag,
            episodeTitle = epTitle,
            tmdbEpisodeTag = tmdbEpTag,
            plexRatingKey = plexRatingKey,
        )

        // The first TV episode is recorded only after the status update, so the announcement
        // follows the transition.
        if (isTv) {
            recordAnnouncementIfConfirmed(matchingItem, epTag, plexRatingKey)
        }
    }
}
