package ai.zallavel.core.media.plex

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchProgressCache
import ai.zallavel.core.pipeline.WatchedStatusCache
import ai.zallavel.core.server.WatchProgressRecord
import ai.zallavel.core.server.WatchProgressServerClient
import ai.zallavel.core.server.WatchedEpisodeRecord
import ai.zallavel.core.server.WatchedKey
import ai.zallavel.core.server.WatchedStatusRecord
import ai.zallavel.core.server.WatchedStatusServerClient
import ai.zallavel.core.server.nowEpochSeconds
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plex playback session state kept out of the UI: offset calibration,
 * timeline reporting (with auto-scrobble at 95%), completion sync and
 * progress mirroring.
 *
 * Mutable session state (the offset, the current context, scrobble) lives
 * here, not as remembered UI state. Server-effecting calls are injected so
 * this is host-testable with fakes.
 */
class PlexPlaybackSession(
    context: PlexStreamResolver.PlaybackContext,
    private val resolver: PlexStreamResolver,
    private val progress: WatchProgressCache,
    private val watched: WatchedStatusCache,
    private val progressServer: () -> WatchProgressServerClient,
    private val watchedServer: () -> WatchedStatusServerClient,
    private val userId: () -> String,
    private val scope: CoroutineScope
) {
    var context: PlexStreamResolver.PlaybackContext = context
        private set
    private var hasCalibrated = false
    private var positionOffsetMs = 0 // ms; >0 when the player clock is relative to the resume point
    private var tickCount = 0
    @Volatile private var hasScrobbled = false
    var hasFinished = false
        private set

    /**
     * Offset-adjusted position on the absolute Plex clock: `reported` + the
     * calibration offset (0 until the first-tick calibration).
     */
    fun absolutePositionMs(reportedMs: Long): Int = reportedMs.toInt() + positionOffsetMs

    /**
     * Periodic playback tick: calibrates on the first call, reports the
     * "playing" timeline and mirrors progress every 10 ticks. No-op once finished.
     */
    fun tick(reportedMs: Long, playerDurationMs: Long?) {
        if (hasFinished) return
        // Calibration must run before adoptPlayerDuration so a relative player duration is shifted
        // by the offset just found.
        calibrate(reportedMs)
        adoptPlayerDuration(playerDurationMs)
        tickCount++
        val timeMs = absolutePositionMs(reportedMs)
        // timeMs is captured before launching, so a later quality switch that resets the offset
        // cannot change the position being reported.
        scope.launch { report("playing", timeMs) }
        // Mirror progress to the local store + server every 10 ticks.
        if (tickCount % 10 == 0) mirrorWrite(reportedMs, playerDurationMs)
    }

    /**
     * Writes the playback position to the local store, then to the server in
     * the background. Suppressed once finished or scrobbled, and while the
     * duration is unknown.
     */
    fun mirrorWrite(reportedMs: Long, playerDurationMs: Long?) {
        adoptPlayerDuration(playerDurationMs)
        val durMs = context.duration
        // A duration of 0 or less means it is still unknown; a record then would have no usable
        // percentage.
        if (!mayMirror(hasFinished, hasScrobbled, durMs)) return
        val now = nowEpochSeconds().toDouble()
        val record = WatchProgressRecord(
            tmdbId = context.tmdbId,
            mediaType = if (context.mediaInfo?.seasonIndex == null) "movie" else "series",
            seasonNumber = context.mediaInfo?.seasonIndex,
            episodeNumber = context.mediaInfo?.episodeIndex,
            ratingKey = context.ratingKey,
            positionMs = absolutePositionMs(reportedMs),
            durationMs = durMs,
            title = displayTitle(),
            addedByUserId = userId(),
            lastWatchedAt = now,
            lastModified = now
        )
        // Local first so the store reflects the position even when the server save fails or is
        // cancelled.
        progress.updateLocally(record)
        scope.launch {
            try {
                progressServer().save(record)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                AppLogger.warning("[PlexPlayer] Mirror write failed: ${e.message}")
            }
        }
    }

    /** Swap in the new quality's context; the position-offset calibration
     *  restarts on the next tick. */
    fun switchedQuality(newContext: PlexStreamResolver.PlaybackContext) {
        context = newContext
        // A new stream may use a different clock, so the next tick recalibrates from its first
        // reported position.
        hasCalibrated = false
        positionOffsetMs = 0
    }

    /**
     * Final stop: mirrors the resume position unless the end was reached,
     * scrobbles if needed and reports the "stopped" timeline. A null
     * [reportedMs] (player already released) counts as position 0 and skips
     * the resume write.
     */
    fun finish(reportedMs: Long?, playerDurationMs: Long?) {
        if (hasFinished) return
        adoptPlayerDuration(playerDurationMs)
        // A released player counts as 0, so the scrobble check below fails and the stop is
        // reported at 0.
        val timeMs = reportedMs?.let { absolutePositionMs(it) } ?: 0
        // No resume write without a real position or once the end is reached.
        if (reportedMs != null && !reachedEnd(timeMs)) {
            mirrorWrite(reportedMs, playerDurationMs)
        }
        // Set before the launch so ticks and mirror writes queued after this point are suppressed
        // even while the stop report is still pending.
        hasFinished = true
        scope.launch {
            // Checked again here because a tick's report may already have scrobbled; hasScrobbled
            // is volatile since launched coroutines read and set it off the calling thread.
            if (!hasScrobbled && reachedEnd(timeMs)) {
                hasScrobbled = true
                AppLogger.info("[PlexPlayer] Scrobbled (95%+ on dismiss) ratingKey ${context.ratingKey}")
                completed()
            }
            resolver.reportTimeline(
                context.ratingKey, "stopped", timeMs = maxOf(0, timeMs),
                durationMs = context.duration, serverBase = context.serverBase, token = context.token
            )
        }
    }

    /** Uses the player-reported duration when the metadata has none. */
    private fun adoptPlayerDuration(playerDurationMs: Long?) {
        // The offset is passed so a player duration measured from the resume point becomes
        // absolute; it is read before calibrate runs only in finish or an external mirrorWrite,
        // where it is still 0.
        val known = durationOr(context.duration, playerDurationMs, positionOffsetMs)
        if (known != context.duration) context = context.copy(duration = known)
    }

    // First tick only: if the player reports a position well behind the
    // requested resume offset, its clock is relative to the resume point and
    // the offset is added to every later position.
    private fun calibrate(reportedMs: Long) {
        if (hasCalibrated) return
        hasCalibrated = true
        val reportedS = reportedMs / 1000.0
        val expectedS = context.viewOffset / 1000.0
        // A relative clock is assumed only when resume was past 5 s and the player reports more
        // than 10 s earlier. Example: viewOffset 600000 and reported 2000 give offset 600000;
        // reported 598000 gives 0.
        positionOffsetMs = if (expectedS > 5 && reportedS < expectedS - 10) context.viewOffset else 0
        if (positionOffsetMs > 0) {
            AppLogger.info(
                "[PlexPlayer] Offset calibration: RELATIVE clock detected. " +
                    "viewOffset=${context.viewOffset}ms, reported=${reportedMs}ms, applying offset=${positionOffsetMs}ms"
            )
        } else {
            AppLogger.info(
                "[PlexPlayer] Offset calibration: ABSOLUTE clock detected. " +
                    "viewOffset=${context.viewOffset}ms, reported=${reportedMs}ms, no offset needed"
            )
        }
    }

    private suspend fun report(state: String, timeMs: Int) {
        if (!hasScrobbled && reachedEnd(timeMs)) {
            hasScrobbled = true
            AppLogger.info("[PlexPlayer] Scrobbled (95% reached) ratingKey ${context.ratingKey}")
            completed()
        }
        resolver.reportTimeline(context.ratingKey, state, timeMs = maxOf(0, timeMs), durationMs = context.duration, serverBase = context.serverBase, token = context.token)
    }

    private fun reachedEnd(timeMs: Int): Boolean = Companion.reachedEnd(context.duration, timeMs)

    // Completion sync: mark watched on Plex and in the cloud, then clear
    // progress locally and on the server.
    private suspend fun completed() {
        // Snapshot of context so a quality switch during the suspending calls below cannot mix
        // fields from two contexts.
        val ctx = context
        resolver.markWatched(ctx.ratingKey, ctx.serverBase, ctx.token)
        val uid = userId()
        val tmdb = ctx.tmdbId
        // The movie or show watched flag needs both tmdbId and a content media type; failures are
        // logged and the episode and progress steps still run.
        if (tmdb != null && ctx.contentMediaType != null) {
            try {
                watchedServer().save(WatchedStatusRecord(tmdbId = tmdb, mediaType = ctx.contentMediaType, title = displayTitle(), lastWatchedAt = nowEpochSeconds(), viewCount = 1, addedByUserId = uid))
                watched.addLocally(WatchedKey(tmdb, ctx.contentMediaType))
                AppLogger.info("[PlexPlayer] Synced watched status to cloud for tmdbId $tmdb")
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                AppLogger.warning("[PlexPlayer] Watched status sync failed: ${e.message}")
            }
        }
        val s = ctx.mediaInfo?.seasonIndex
        val e = ctx.mediaInfo?.episodeIndex
        // An episode record is written only when both season and episode indices are known.
        if (tmdb != null && s != null && e != null) {
            val rec = WatchedEpisodeRecord(tmdbId = tmdb, seasonNumber = s, episodeNumber = e, title = ctx.mediaInfo?.episodeTitle.orEmpty(), viewCount = 1, lastWatchedAt = nowEpochSeconds(), addedByUserId = uid)
            try {
                watchedServer().saveEpisodes(listOf(rec))
                AppLogger.info("[PlexPlayer] Synced watched episode to cloud: ${rec.recordId}")
            } catch (ce: CancellationException) {
                throw ce
            } catch (ex: Exception) {
                AppLogger.warning("[PlexPlayer] Watched episode sync failed: ${ex.message}")
            }
        }
        // Only recordId of this record is used; it is built from tmdbId, type, season, episode and
        // ratingKey as in mirrorWrite, so the placeholder position, duration, title and dates
        // leave the deleted id unchanged.
        val progressId = WatchProgressRecord(tmdbId = tmdb, mediaType = if (s == null) "movie" else "series", seasonNumber = s, episodeNumber = e, ratingKey = ctx.ratingKey, positionMs = 0, durationMs = 0, title = "", addedByUserId = uid, lastWatchedAt = 0.0, lastModified = 0.0).recordId
        // Removed locally even if the server delete below fails, so the item drops from local
        // progress at once.
        progress.removeLocally(progressId) // local first
        try {
            progressServer().delete(progressId)
            AppLogger.info("[PlexPlayer] Cleared progress record $progressId on completion")
        } catch (ce: CancellationException) {
            throw ce
        } catch (ex: Exception) {
            AppLogger.warning("[PlexPlayer] Failed to delete progress record on completion: ${ex.message}")
        }
    }

    private fun displayTitle(): String = context.contentTitle ?: context.mediaInfo?.showTitle ?: context.mediaInfo?.episodeTitle ?: "Unknown"

    companion object {
        /** Mirroring is allowed only before finishing or scrobbling and with a
         *  known (positive) duration. */
        internal fun mayMirror(hasFinished: Boolean, hasScrobbled: Boolean, durationMs: Int): Boolean =
            !hasFinished && !hasScrobbled && durationMs > 0

        /** The player-reported duration (plus the position offset, capped at
         *  Int.MAX_VALUE) is used when the metadata has none. */
        internal fun durationOr(metadataDurationMs: Int, playerDurationMs: Long?, positionOffsetMs: Int): Int =
            if (metadataDurationMs <= 0 && playerDurationMs != null && playerDurationMs > 0)
                (playerDurationMs + positionOffsetMs).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            else metadataDurationMs

        /** >= 95% of the known duration = completed. */
        internal fun reachedEnd(durationMs: Int, timeMs: Int): Boolean =
            durationMs > 0 && timeMs >= (durationMs * 0.95).toInt()
    }
}
