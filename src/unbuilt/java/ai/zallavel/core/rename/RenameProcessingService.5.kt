package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.plex.PostImportMonitoring

class RenameProcessingService(
    private val watchlistService: CoordinatorWatchlistServiceSeam? = null,
    private val radarrService: CoordinatorRadarrServiceSeam? = null,
) {
    private suspend fun postRenameWatchlistAndUnmonitor(
        result: RenamerResult,
        mediaType: MediaType,
        source: RenameSource,
    ) {
        val tmdbId = result.chosenMatch.id
        val parsed = result.parsedInfo

        AppLogger.debug("Post-rename side effects starting for '${result.chosenMatch.title}' (tmdbId=$tmdbId, mediaType=$mediaType, source=$source)")

        // Automatic sources go through the playability check and item linking; manual sources only
        // link the renamed file through the watchlist service, if one is set.
        if (source.isAutomatic) {
            val preSkip = rejectIfUnplayable(result, mediaType)
            // An automatic rename rejected as unplayable stops here, so it is neither linked to a
            // watchlist item nor unmonitored in any arr.
            if (preSkip != null) return
            linkToWatchlistItem(result)
        } else {
            watchlistService?.linkRenamedFile(tmdbId, mediaType, parsed)
        }

        when (mediaType) {
            MediaType.movie -> unmonitorInRadarr(tmdbId)
            MediaType.series, MediaType.anime -> unmonitorEpisodeInSonarr(tmdbId, parsed)
            else -> AppLogger.debug("Post-rename unmonitor: mediaType '$mediaType' is not movie/series/anime — skipping unmonitor")
        }
    }

    /**
     * Unmonitors the renamed movie in Radarr, using the matching watchlist item's
     * [CoordinatorWatchlistItem.radarrId].
     *
     * Scenarios:
     * - **Cached radarrId**: gate-decided via
     *   shouldUnmonitor(unmonitorAfterPlex, upgradeExistingFiles).
     *   When the gate returns false, the item is only marked unmonitored internally;
     *   otherwise the movie is unmonitored in Radarr and then marked.
     * - **API-lookup fallback** (radarrId null): resolves the ID via [resolveRadarrId],
     *   then proceeds with the same gate-based logic. If lookup fails, skips.
     * - **Radarr not available**: logs a warning and skips.
     */
    private suspend fun unmonitorInRadarr(
        tmdbId: Int,
    ) {
        val movieIrms = getWatchlistItems()
            .filter { it.tmdbId == tmdbId && it.mediaType.sharesTMDBNumbering(MediaType.movie) }
        val item = movieIrms.firstOrNull()

        if (item == null) {
            AppLogger.info("Post-rename unmonitor: no watchlist item found for tmdbId=$tmdbId — skipping Radarr unmonitor (item may have been removed)")
            return
        }

        // Without a watchlist service nothing can be resolved or marked, so the method returns
        // quietly, without the warning logged below.
        val service = watchlistService ?: return
        val rs = radarrService
        val conn = getRealRadarrConnection()
        if (rs != null && conn != null && conn.isConnected()) {
            val rid = item.radarrId
            if (rid == null) {
                // No cached ID: resolve it via API lookup
                AppLogger.debug("Post-rename unmonitor: '${item.title}' has no cached radarrId — attempting API lookup")
                // The resolved ID is used for this call only; whether it is stored on the item
                // depends on resolveRadarrId.
                val resolvedRid = service.resolveRadarrId(item)
                if (resolvedRid == null) {
                    AppLogger.info("Post-rename unmonitor: '${item.title}' (tmdbId=$tmdbId) has no cached radarrId and API lookup failed — skipping Radarr unmonitor")
                    return
                }
                AppLogger.info("Post-rename unmonitor: resolved Radarr ID $resolvedRid for '${item.title}' via API lookup")

                // When the gate says no, Radarr is left untouched but the item is still marked, so
                // it is not retried on each rename.
                if (!PostImportMonitoring.shouldUnmonitor(conn.getUnmonitorAfterPlex(), conn.getUpgradeExistingFiles())) {
                    service.markAsArrUnmonitored(item, resolvedRid)
                    AppLogger.info("Post-rename unmonitor: '${item.title}' marked internally as unmonitored (unmonitorAfterPlex disabled, radarrId=$resolvedRid)")
                } else {
                    // On failure the item is not marked unmonitored, so a later rename of the same
                    // movie will try Radarr again.
                    try {
                        rs.unmonitorMovie(resolvedRid, conn)
                        service.markAsArrUnmonitored(item, resolvedRid)
                        AppLogger.info("Post-rename unmonitor: successfully unmonitored '${item.title}' in Radarr (ID: $resolvedRid)")
                    } catch (e: Exception) {
                        // Keyed on the Radarr ID, so repeated failures for the same movie log one
                        // warning, not one per rename.
                        AppLogger.warningOnce(
                            "unmonitor-radarr-$resolvedRid",
                            "Post-rename unmonitor: failed to unmonitor '${item.title}' in Radarr (ID: $resolvedRid): ${e.desc()}",
                        )
                    }
                }
                // Returns so the cached-ID path below is not run a second time with a null ID.
                return
            }

            if (!PostImportMonitoring.shouldUnmonitor(conn.getUnmonitorAfterPlex(), conn.getUpgradeExistingFiles())) {
                service.markAsArrUnmonitored(item, rid)
                AppLogger.info("Post-rename unmonitor: '${item.title}' marked internally as unmonitored (unmonitorAfterPlex disabled, radarrId=${rid})")
            } else {
                try {
                    rs.unmonitorMovie(rid, conn)
                    service.markAsArrUnmonitored(item, rid)
                    AppLogger.info("Post-rename unmonitor: successfully unmonitored '${item.title}' in Radarr (ID: $rid)")
                } catch (e: Exception) {
                    AppLogger.warningOnce(
                        "unmonitor-radarr-$rid",
                        "Post-rename unmonitor: failed to unmonitor '${item.title}' in Radarr (ID: $rid): ${e.desc()}",
                    )
                }
            }
        } else {
            // The connection is fetched again only to report which condition failed.
            val hasConn: Boolean = getRealRadarrConnection() != null
            val connected: Boolean = getRealRadarrConnection()?.isConnected() ?: false
            AppLogger.warning("Post-rename unmonitor: Radarr not available for '${item.title}' (hasConnection=${hasConn}, isConnected=${connected}) — skipping")
        }
    }

}
