package ai.zallavel.core.media.plex

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.MediaHousehold
import ai.zallavel.core.media.jellyfin.PlacedItem
import ai.zallavel.core.media.jellyfin.PlacementTally
import ai.zallavel.core.media.jellyfin.PlexLibrarySnapshot
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.rename.SwiftCodable
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/**
 * Carries watch state captured from Jellyfin over to Plex: captured plays are
 * marked watched and resume positions are set on the matching Plex items.
 * Whatever Plex doesn't take is kept on disk and retried on a later pass.
 */
class PlexCatchUp(
    private val scope: CoroutineScope,
    private val store: ActiveMediaServerStore,
    private val household: MediaHousehold,
    private val plex: PlexService,
    private val transport: PlexTransport,
    private val watchHistory: PlexWatchHistoryService,
    directory: File,
) {
    /** The pending catch-up not yet written to Plex. */
    private val file: File = File(directory, FILENAME)

    private val fileLock = Any()
    private val running = AtomicBoolean(false)
    private var retry: Job? = null

    // -------- Persistence --------

    fun load(): PendingPlexCatchUp? = synchronized(fileLock) {
        // A missing or unreadable file reads as nothing pending.
        val text = runCatching { file.readText() }.getOrNull() ?: return@synchronized null
        // Malformed JSON also reads as nothing pending rather than throwing.
        runCatching { JSONObject(text) }.getOrNull()?.let { PendingPlexCatchUp.fromJson(it) }
    }

    fun store(pending: PendingPlexCatchUp) {
        synchronized(fileLock) {
            runCatching {
                SwiftCodable.writeAtomically(file, pending.toJson().toString())
            }.onFailure {
                AppLogger.warning("Plex catch-up: could not save what leaving Jellyfin captured: ${it.message}")
            }
        }
    }

    fun clear() {
        synchronized(fileLock) { file.delete() }
    }

    // -------- Triggering --------

    /**
     * Runs a pass now and again after 20s, 40s, 80s … (capped at 15 minutes)
     * until nothing is pending or the retry is cancelled.
     */
    @Synchronized
    fun startRetrying() {
        // One retry loop at a time; stopRetrying cancels it and frees the slot.
        if (retry != null) return
        // With nothing pending, no job is launched.
        if (load() == null) return
        // The job is held in a local so the finally block can check by identity whether the slot
        // still belongs to this run.
        var job: Job? = null
        job = scope.launch {
            try {
                var wait = 20L
                // The file is re-read on every turn, so a clear from elsewhere ends the loop.
                while (isActive && load() != null) {
                    runIfPending()
                    // This check runs before the delay, so a pass that placed everything ends
                    // without waiting again.
                    if (load() == null) break
                    // The wait is in seconds and delay takes milliseconds.
                    delay(wait * 1000)
                    // The waits go 20, 40, 80, 160, 320, 640 seconds, then 1280 is capped to 900,
                    // so every later wait is 15 minutes.
                    wait = minOf(wait * 2, 900L)
                }
            } finally {
                // However the loop ended, release the slot unless a newer
                // retry has already taken it.
                synchronized(this@PlexCatchUp) {
                    if (retry === job) retry = null
                }
            }
        }
        // The slot is taken right after launch; while it is set, further calls return without
        // starting a second loop.
        retry = job
    }

    @Synchronized
    fun stopRetrying() {
        retry?.cancel()
        retry = null
    }

    /**
     * Runs one pass toward Plex. No-op unless Plex is the current server and
     * this is the household owner, or while another pass is running.
     */
    suspend fun runIfPending() {
        if (running.get() ||
            !store.current.isPlex ||
            !household.isHouseholdOwner
        ) return
        val pending = load() ?: return
        // An empty capture is removed so later passes stop reading it.
        if (pending.isEmpty) {
            clear()
            return
        }
        // Without a selected server or token, the pass is skipped and pending stays on disk.
        val server = plex.selectedServer.value ?: return
        val token = plex.currentAuthToken ?: return
        // Only a parseable URL can serve as the base for the writes.
        val base = server.baseUrl.takeIf {
            it.toHttpUrlOrNull() != null
        } ?: return
        // The earlier running.get() is only a cheap early exit. This compareAndSet is what claims
        // the gate, so two callers that both passed the first check cannot run passes at once.
        if (!running.compareAndSet(false, true)) return

        val report: PlexCatchUpReport = try {
            val snapshot = PlexLibrarySnapshot.readLive(plex, transport)
            run(pending, snapshot, PlexPlacementWriter.live(transport, base, token))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            PlexCatchUpReport(failure = e.localizedDescriptionText())
        } finally {
            // Release the gate however the pass ended, cancellation included.
            running.set(false)
        }

        // A failed pass leaves pending untouched; what is left over is stored,
        // and nothing left over clears the file and the fingerprints.
        val leftover = remaining(pending, report)
        when {
            // If the leftover equals what was loaded, as after a failed pass, the file is not
            // rewritten.
            leftover != null && leftover != pending -> store(leftover)
            // Fingerprints are forgotten only once nothing is left to place, never after a partial
            // or failed pass.
            leftover == null -> {
                clear()
                watchHistory.forgetFingerprints()
            }
        }
        AppLogger.info("Plex catch-up from Jellyfin: ${report.lines.joinToString(" ")}")
    }

    companion object {
        const val FILENAME = "pendingPlexCatchUpV1.json"

        /**
         * What survives an attempt. A failure placed nothing, so everything
         * carries forward unchanged. Otherwise only what Plex refused to take
         * carries forward. Null clears.
         */
        fun remaining(
            pending: PendingPlexCatchUp,
            report: PlexCatchUpReport,
        ): PendingPlexCatchUp? {
            // After a failure the same object is returned, which the caller sees as equal and so
            // doesn't rewrite.
            if (report.failure != null) return pending
            // Nothing to retry means everything was moved, already there or unmatched, and the
            // file is cleared.
            if (report.retryPlayed.isEmpty() && report.retryInProgress.isEmpty()) return null
            return PendingPlexCatchUp(
                capturedAt = pending.capturedAt,
                inProgress = report.retryInProgress,
                played = report.retryPlayed,
            )
        }

        /**
         * Matches pending items to Plex items by tmdb id (episodes by tmdb id,
         * season and episode), marks each play watched, and sets each resume
         * position unless Plex already holds a spot at least as recent.
         */
        suspend fun run(
            pending: PendingPlexCatchUp,
            snapshot: PlexLibrarySnapshot,
            writer: PlexPlacementWriter,
        ): PlexCatchUpReport {
            val watched = PlacementTally()
            val positions = PlacementTally()
            val retryPlayed = mutableListOf<PlacedItem>()
            val retryInProgress = mutableListOf<PlacedItem>()

            // First occurrence per tmdb id wins.
            val movies = HashMap<Int, PlexLibrarySnapshot.Movie>()
            for (movie in snapshot.movies) {
                val tmdb = movie.ids.tmdb ?: continue
                // Movies without a tmdb id can never be matched.
                if (movies[tmdb] == null) movies[tmdb] = movie
            }

            // Episodes keyed by "tmdb-season-episode".
            val episodes = HashMap<String, PlexLibrarySnapshot.Episode>()
            for (episode in snapshot.episodes) {
                // Episodes whose show is missing from the snapshot, or has no tmdb id, are
                // skipped.
                val tmdb = snapshot.shows[episode.showKey]?.ids?.tmdb ?: continue
                val season = episode.season ?: continue
                val number = episode.episode ?: continue
                // Unlike movies, a later episode with the same key replaces an earlier one.
                episodes["$tmdb-$season-$number"] = episode
            }

            fun match(item: PlacedItem): Match? {
                if (item.isMovie) {
                    return movies[item.tmdbId]?.let {
                        Match(it.ratingKey, it.watched, it.viewOffsetMs, it.lastViewed)
                    }
                }
                val season = item.season ?: return null
                val number = item.episode ?: return null
                val episode = episodes["${item.tmdbId}-$season-$number"] ?: return null
                return Match(episode.ratingKey, episode.watched, episode.viewOffsetMs, episode.lastViewed)
            }

            for (item in pending.played) {
                // An empty ratingKey can't be written to, so it counts as unmatched.
                val found = match(item)?.takeIf { it.ratingKey.isNotEmpty() }
                if (found == null) {
                    // Unmatched always leaves the queue; a failed write is
                    // carried forward so a later attempt can place it.
                    watched.unmatched++
                    continue
                }
                if (found.watched) { watched.alreadyThere++; continue }
                try {
                    writer.markWatched(found.ratingKey)
                    watched.moved++
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    watched.failed++
                    retryPlayed.add(item)
                }
            }

            for (item in pending.inProgress) {
                val found = match(item)?.takeIf { it.ratingKey.isNotEmpty() }
                if (found == null) { positions.unmatched++; continue }
                // Already watched, or Plex already holds a spot at least as
                // recent as the captured one: leave it.
                val alreadyHolds = found.watched || (
                    found.viewOffsetMs > 0 &&
                        (found.lastViewed ?: Instant.MIN) >= item.lastActivity
                    )
                if (alreadyHolds) {
                    positions.alreadyThere++
                    continue
                }
                try {
                    writer.setPosition(found.ratingKey, item.positionMs)
                    positions.moved++
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    positions.failed++
                    retryInProgress.add(item)
                }
            }

            return PlexCatchUpReport(
                watched = watched,
                positions = positions,
                retryPlayed = retryPlayed,
                retryInProgress = retryInProgress,
            )
        }

        /** The Plex state of a matched movie or episode. */
        private data class Match(
            val ratingKey: String,
            val watched: Boolean,
            val viewOffsetMs: Int,
            val lastViewed: Instant?,
        )
    }
}
