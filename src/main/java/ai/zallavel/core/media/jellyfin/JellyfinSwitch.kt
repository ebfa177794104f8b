package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.ActiveMediaServerClient
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.ActiveMediaServerSync
import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.MediaHousehold
import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.PlexConfig
import ai.zallavel.core.media.plex.PendingPlexCatchUp
import ai.zallavel.core.media.plex.PlexCatchUp
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.net.HostWording
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.time.Instant
import java.util.Locale

/**
 * Moving a household between Plex and Jellyfin.
 *
 * Switching to Jellyfin corrects the identifiers Jellyfin carries where Plex
 * or Sonarr know better, then copies Plex's watched state and the places where
 * people stopped. Switching back saves Jellyfin's places for Plex and makes
 * Plex the active server again.
 */
class JellyfinSwitch(
    private val http: MediaHttp,
    private val keychain: JellyfinKeychain,
    private val activeClient: ActiveMediaServerClient,
    private val store: ActiveMediaServerStore,
    private val connections: JellyfinConnectionStore,
    private val knownIds: JellyfinKnownIdsStore,
    private val ledger: JellyfinPlacementLedger,
    private val household: MediaHousehold,
    private val plex: PlexService,
    private val plexCatchUp: PlexCatchUp,
    private val placements: JellyfinPlacementSync,
    /** What Plex says, read just now. */
    private val plexSnapshot: suspend () -> PlexLibrarySnapshot,
    /** What Sonarr knows about the library — the second source of
     *  identifiers to reconcile against. */
    private val sonarrKnownIds: suspend () -> KnownMediaIds,
) {

    /**
     * Makes Jellyfin the active server and starts a new placement epoch.
     */
    suspend fun makeActive(config: JellyfinConfig, report: JellyfinSwitchReport? = null) {
        ActiveMediaServerSync.set(ActiveMediaServer.Jellyfin(config), activeClient, store)
        // The epoch starts only after the active server is set, so a failed switch does not begin
        // a new epoch.
        ledger.startEpoch()
        AppLogger.info("Switched to Jellyfin: ${report?.summary?.replace("\n", " ") ?: "no report"}")
    }

    /**
     * Reads Jellyfin's library, corrects its identifiers where Plex or Sonarr
     * disagree (or only lists them when [correct] is false), and, when Plex
     * could be read, copies its watched state and resume points. The active
     * server is not changed here; see [makeActive].
     */
    suspend fun prepare(
        config: JellyfinConfig,
        userId: String,
        client: JellyfinClient,
        correct: Boolean = true,
    ): JellyfinSwitchReport {
        val report = JellyfinSwitchReport()

        val libraryEntries = client.libraryEntries(
            listOf(
                JellyfinLibraryEntry.Kind.MOVIE,
                JellyfinLibraryEntry.Kind.SERIES,
                JellyfinLibraryEntry.Kind.EPISODE,
            ),
        )
        // Built with no known ids, only so Plex can match its items to Jellyfin's entries before
        // anything is merged.
        val bareIndex = JellyfinLibraryIndex.build(config.serverId, libraryEntries, KnownMediaIds())

        // What Plex and Sonarr know is merged into the identifiers remembered
        // for this server.
        val snapshot = try {
            plexSnapshot()
        } catch (e: Exception) {
            // A cancelled coroutine must not be turned into a Plex failure in the report; anything
            // else leaves the snapshot null and skips the watched and resume copy.
            rethrowIfCancelled(e)
            report.plexFailure = e.described
            null
        }
        val plexIds = snapshot?.knownIds(bareIndex) ?: KnownMediaIds()
        // Unlike Plex, a failure here is not caught and ends the whole preparation.
        val sonarrIds = sonarrKnownIds()
        report.knownFromPlex = plexIds.count
        report.knownFromSonarr = sonarrIds.count
        val known = knownIds.load(config.serverId)
        known.merge(plexIds)
        known.merge(sonarrIds)
        // Saved before any correction runs, so the merged ids are kept even if a later step
        // throws.
        knownIds.save(known, config.serverId)

        val index = JellyfinLibraryIndex.build(config.serverId, libraryEntries, known)

        var remembered = false
        for (title in index.disagreements) {
            val wants = describe(title.jellyfinIds, title.kind)
            val supports = describe(title.ids, title.kind)
            val detail = "${title.name}: $wants → $supports (${title.source?.displayName ?: ""})"
            if (!correct) {
                // A dry run only lists what would be corrected.
                report.corrected.add("$detail, not applied")
                continue
            }
            try {
                correctIds(title, client)
                report.corrected.add(detail)
            } catch (e: CorrectionFailure.KnownIdGone) {
                // The providers no longer know the known id; remember that
                // for this file so Jellyfin's own id is kept.
                title.path?.let {
                    // Only recorded when the title has a path, since rejections are kept per file;
                    // a title without a path falls through with nothing reported.
                    known.reject(title.ids, it)
                    remembered = true
                }
            } catch (e: Exception) {
                rethrowIfCancelled(e)
                report.correctionFailures.add("$detail: ${e.described}")
            }
        }

        // Rejected ids change which titles keep Jellyfin's ids, so the index
        // is rebuilt.
        val reread = if (remembered) {
            knownIds.save(known, config.serverId)
            JellyfinLibraryIndex.build(config.serverId, libraryEntries, known)
        } else {
            index
        }

        report.keptJellyfinIds = reread.jellyfinIdKept.mapNotNull { title ->
            val rejected = title.rejectedIds
                ?: return@mapNotNull null
            "${title.name} (${describe(rejected, title.kind)} " +
                "no longer exists, Jellyfin’s ${describe(title.jellyfinIds, title.kind)} kept)"
        }.sorted()
        report.knownOnlyToJellyfin = reread.knownOnlyToJellyfin.map { it.name }.sorted()

        if (snapshot != null) {
            importWatched(snapshot, reread, userId, client, report)
            importPositions(snapshot, reread, userId, client, report)
        }

        AppLogger.info("Jellyfin switch prepared: " + report.summary.replace("\n", " "))
        if (report.corrected.isNotEmpty()) {
            AppLogger.info("Jellyfin switch corrected: " + report.corrected.joinToString("; "))
        }
        return report
    }

    /**
     * Applies the remote search result that carries the known identifiers to
     * the title, then checks that Jellyfin now reads them.
     */
    suspend fun correctIds(title: JellyfinLibraryIndex.Title, client: JellyfinClient) {
        val results = client.remoteSearch(title.kind, title.ids, title.itemId)
        val match = results.firstOrNull { carries(it, title.ids, title.kind) }
        if (match == null) {
            if (!title.jellyfinIds.isEmpty) {
                if (results.any { carries(it, title.jellyfinIds, title.kind) }) {
                    // Jellyfin's own ids are still offered by the providers while the known ids
                    // match nothing in the results, so the caller remembers the rejection for this
                    // file instead of counting a failure.
                    throw CorrectionFailure.KnownIdGone()
                }
                // The first search asked for the known ids, so an empty list cannot show whether
                // Jellyfin's ids survive; a second search for them settles it before giving up.
                if (results.isEmpty()) {
                    // Nothing for the known ids: ask whether Jellyfin's own ids still exist.
                    val own = client.remoteSearch(title.kind, title.jellyfinIds, title.itemId)
                    if (own.any { carries(it, title.jellyfinIds, title.kind) }) {
                        throw CorrectionFailure.KnownIdGone()
                    }
                }
            }
            // Reached when no result carries the known ids, including titles with no Jellyfin ids
            // at all; the message carries how many results came back.
            throw CorrectionFailure.NoMatch(results.size)
        }
        client.applyRemoteSearch(title.itemId, match)

        val after = client.entry(title.itemId)?.providerIds ?: MediaProviderIds()
        // TMDB decides when the known ids have one, otherwise TVDB; with neither the check fails,
        // so a title without known ids can never pass as applied.
        val agrees = title.ids.tmdb?.let { after.tmdb == it }
            ?: title.ids.tvdb?.let { after.tvdb == it }
            ?: false
        if (!agrees) {
            throw CorrectionFailure.NotApplied(describe(after, title.kind))
        }
    }

    /**
     * Marks in Jellyfin what Plex has watched. An episode file is only marked
     * when every Plex episode on it is watched.
     */
    suspend fun importWatched(
        snapshot: PlexLibrarySnapshot,
        index: JellyfinLibraryIndex,
        userId: String,
        client: JellyfinClient,
        report: JellyfinSwitchReport,
    ) {
        // Read once up front; a title marked during this pass is not added, so duplicate Plex
        // entries for one item rely on markedItems for episodes.
        val alreadyPlayed = try {
            client.libraryEntries(
                listOf(JellyfinLibraryEntry.Kind.MOVIE, JellyfinLibraryEntry.Kind.EPISODE),
                userId,
                true,
            ).map { it.id }.toSet()
        } catch (e: Exception) {
            rethrowIfCancelled(e)
            report.correctionFailures.add(
                "Jellyfin's played state could not be read, so nothing was copied: ${e.described}",
            )
            return
        }

        for (movie in snapshot.movies) {
            if (!movie.watched) continue
            report.movies.watched++
            val item = movie.paths.asSequence().mapNotNull { index.movie(it) }.firstOrNull()
            if (item == null) {
                report.movies.unmatched++
                if (report.unmatchedExamples.size < 20) {
                    report.unmatchedExamples.add(movie.title)
                }
                continue
            }
            if (item.itemId in alreadyPlayed) {
                report.movies.alreadyPlayed++
                continue
            }
            try {
                client.markPlayed(item.itemId, userId, movie.lastViewed)
                report.movies.marked++
            } catch (e: Exception) {
                rethrowIfCancelled(e)
                report.movies.failed++
            }
        }

        // First pass groups every Plex episode, watched or not, by the Jellyfin file it maps to,
        // so the second pass can tell a fully watched multi-episode file from a partly watched
        // one.
        val plexEpisodesByItem = HashMap<String, MutableList<PlexLibrarySnapshot.Episode>>()
        val itemOfEpisode = HashMap<String, String>()
        for (episode in snapshot.episodes) {
            val ref = episode.paths.asSequence()
                .mapNotNull { index.episodesByPath[MediaPath.key(it)] }
                .firstOrNull() ?: continue
            plexEpisodesByItem.getOrPut(ref.itemId) { mutableListOf() }.add(episode)
            itemOfEpisode[episode.ratingKey] = ref.itemId
        }

        // Outcome per Jellyfin item, so a file holding several episodes is marked once.
        val markedItems = HashMap<String, Boolean>()
        for (episode in snapshot.episodes) {
            if (!episode.watched) continue
            report.episodes.watched++
            val itemId = itemOfEpisode[episode.ratingKey]
            if (itemId == null) {
                report.episodes.unmatched++
                val path = episode.paths.firstOrNull()
                if (report.unmatchedExamples.size < 20 && path != null) {
                    report.unmatchedExamples.add(path.substringAfterLast('/'))
                }
                continue
            }
            val onFile = plexEpisodesByItem[itemId] ?: emptyList()
            // For example a file holding episodes 1 and 2 is only marked once both are watched in
            // Plex; with one of them unwatched each watched one counts as partly watched.
            if (!onFile.all { it.watched }) {
                report.episodes.partlyWatched++
                continue
            }
            if (itemId in alreadyPlayed) {
                report.episodes.alreadyPlayed++
                continue
            }
            // Later episodes on an already handled file repeat its outcome, so every watched
            // episode is still counted once while the file is marked once.
            val done = markedItems[itemId]
            if (done != null) {
                if (done) report.episodes.marked++ else report.episodes.failed++
                continue
            }
            // The file takes the latest view time of its episodes; null when Plex has none.
            val latest = onFile.mapNotNull { it.lastViewed }.maxOrNull()
            try {
                client.markPlayed(itemId, userId, latest)
                markedItems[itemId] = true
                report.episodes.marked++
            } catch (e: Exception) {
                rethrowIfCancelled(e)
                markedItems[itemId] = false
                report.episodes.failed++
            }
        }
    }

    /**
     * Copies Plex's in-progress resume points to Jellyfin. Episodes are only
     * placed when their file holds a single episode.
     */
    suspend fun importPositions(
        snapshot: PlexLibrarySnapshot,
        index: JellyfinLibraryIndex,
        userId: String,
        client: JellyfinClient,
        report: JellyfinSwitchReport,
    ) {
        val current = try {
            // Existing Jellyfin states are read once and passed to each write, which decides
            // whether a place already matches.
            JellyfinPlacement.currentStates(userId, client)
        } catch (e: Exception) {
            rethrowIfCancelled(e)
            report.correctionFailures.add(
                "Jellyfin's places could not be read, so none were copied: ${e.described}",
            )
            return
        }

        for (movie in snapshot.movies) {
            if (movie.watched || !JellyfinPlacement.isInProgress(movie.viewOffsetMs, movie.durationMs)) continue
            val tmdb = movie.ids.tmdb
            val item = movie.paths.asSequence().mapNotNull { index.movie(it) }.firstOrNull()
            // A resume point is stored against a TMDB id, so a movie without one is counted as
            // unmatched even when its file is found.
            if (tmdb == null || item == null) {
                report.positions.unmatched++
                continue
            }
            val place = PlacedItem(
                tmdb,
                true,
                null,
                null,
                movie.title,
                movie.viewOffsetMs,
                movie.durationMs,
                movie.lastViewed ?: Instant.now(),
            )
            countWrite(report, JellyfinPlacement.write(place, item.itemId, userId, current, client))
        }

        // Counts Plex episodes per Jellyfin file; a file with two or more episodes gets no resume
        // point, since one position cannot say which episode it belongs to.
        val perItem = HashMap<String, Int>()
        for (episode in snapshot.episodes) {
            val ref = episode.paths.asSequence()
                .mapNotNull { index.episodesByPath[MediaPath.key(it)] }
                .firstOrNull() ?: continue
            perItem[ref.itemId] = (perItem[ref.itemId] ?: 0) + 1
        }

        for (episode in snapshot.episodes) {
            if (episode.watched || !JellyfinPlacement.isInProgress(episode.viewOffsetMs, episode.durationMs)) continue
            val ref = episode.paths.asSequence()
                .mapNotNull { index.episodesByPath[MediaPath.key(it)] }
                .firstOrNull()
            val tmdb = snapshot.shows[episode.showKey]?.ids?.tmdb
            if (ref == null || perItem[ref.itemId] != 1 || tmdb == null) {
                report.positions.unmatched++
                continue
            }
            val place = PlacedItem(
                tmdb,
                false,
                episode.season,
                episode.episode,
                snapshot.shows[episode.showKey]?.title ?: "",
                episode.viewOffsetMs,
                episode.durationMs,
                episode.lastViewed ?: Instant.now(),
            )
            countWrite(report, JellyfinPlacement.write(place, ref.itemId, userId, current, client))
        }
    }

    /** Sets or clears Jellyfin's remote address and keeps the stored connection in step. */
    suspend fun setRemoteAddress(
        text: String,
        config: JellyfinConfig,
    ): JellyfinConfig {
        val updated = config.copy(remoteUrl = remoteUrl(text))
        val saved = ActiveMediaServerSync.set(
            ActiveMediaServer.Jellyfin(updated), activeClient, store,
        )
        // The value read back from the sync is used, not the one sent, so the log and return
        // reflect what was stored.
        val jf = (saved as? ActiveMediaServer.Jellyfin)?.config
            ?: throw ActiveMediaServerClient.Failure.invalidResponse

        // The stored copy has to change too, or it is changed back at the
        // next connection.
        connections.current?.let { stored ->
            if (stored.config.serverId == jf.serverId) {
                connections.save(stored.copy(config = stored.config.copy(remoteUrl = jf.remoteUrl)))
            }
        }
        val state = jf.remoteUrl?.let { "set to $it" } ?: "cleared"
        AppLogger.info("Jellyfin remote address $state")
        return jf
    }

    /**
     * Saves where people stopped in Jellyfin for Plex, then makes Plex the
     * active server.
     */
    suspend fun returnToPlex(config: JellyfinConfig, service: JellyfinLibraryService) {
        val server = plex.selectedServer.value
        // Plex can only take the owner's places now if a server is selected and a token is
        // present; otherwise they wait as pending catch-up.
        val canFinishPlex = server != null && plex.currentAuthToken != null

        val counts = mutableListOf<String>()
        val notes = mutableListOf<String>()
        val index = service.index.value
        // With no library read yet there is nothing to match Jellyfin items against, so capture is
        // skipped and Plex still becomes active.
        val capture = if (index != null) {
            placements.capture(
                service.memberLinks(config),
                household.userId,
                JellyfinClient(config.baseUrl, config.serverId, http, keychain),
                index,
            )
        } else {
            null
        }
        if (capture != null) {
            counts += "Where people stopped in Jellyfin was saved for ${capture.people} " +
                "${if (capture.people == 1) "person" else "people"} (${capture.saved} " +
                "${if (capture.saved == 1) "place" else "places"})."
            counts += "Your own places and finished titles are added to Plex. A member’s Plex " +
                "account can only be updated from their own phone, so each member resumes " +
                "from their saved place the first time they play an item in Plex."
            if (capture.unplaceable > 0) {
                counts += "${capture.unplaceable} items could not be placed because Jellyfin has " +
                    "no TMDB id or episode number for them."
            }
            capture.failures.forEach { counts += "Not saved: $it" }
            val pending = PendingPlexCatchUp(
                Instant.now(),
                capture.ownerInProgress,
                capture.ownerPlayed,
            )
            // An empty catch-up clears any older pending one, so a stale list is not replayed into
            // Plex.
            if (pending.isEmpty) plexCatchUp.clear() else plexCatchUp.store(pending)
            if (!pending.isEmpty && !canFinishPlex) {
                notes += "Sign in to Plex on this ${HostWording.deviceNoun} to " +
                    "finish: what you watched in Jellyfin is added to Plex then."
            }
        } else {
            counts += "Jellyfin’s library had not been read yet, so where people stopped " +
                "could not be saved. Watched titles already synced stay."
        }

        // The server id and name may be null when no Plex server is selected.
        val next = ActiveMediaServer.Plex(PlexConfig(server?.id, server?.name))
        ActiveMediaServerSync.set(next, activeClient, store)
        AppLogger.info("Switched back to Plex: ${(counts + notes).joinToString(" ")}")
    }

    /** Counts one resume-point write in the report. */
    private fun countWrite(report: JellyfinSwitchReport, result: JellyfinPlacement.WriteResult) {
        when (result) {
            JellyfinPlacement.WriteResult.MOVED -> report.positions.moved++
            JellyfinPlacement.WriteResult.ALREADY_THERE -> report.positions.alreadyThere++
            JellyfinPlacement.WriteResult.FAILED -> report.positions.failed++
        }
    }

    companion object {
        /** What a title carries, as one line a person can read. */
        private fun describe(ids: MediaProviderIds, kind: JellyfinLibraryIndex.Title.Kind): String =
            listOfNotNull(
                ids.tmdb?.let { "TMDB $it" },
                if (kind == JellyfinLibraryIndex.Title.Kind.SERIES) ids.tvdb?.let { "TVDB $it" } else null,
            ).ifEmpty { listOf("no id") }.joinToString(", ")

        /** Does a search result carry any of the given identifiers for the
         *  title, or is it talking about something else altogether? */
        private fun carries(
            result: JellyfinRemoteSearchResult,
            known: MediaProviderIds,
            kind: JellyfinLibraryIndex.Title.Kind,
        ): Boolean = when {
            // A TMDB match counts for any kind; TVDB only counts for series, matching what
            // describe shows.
            known.tmdb != null && result.ids.tmdb == known.tmdb -> true
            kind == JellyfinLibraryIndex.Title.Kind.SERIES && known.tvdb != null &&
                result.ids.tvdb == known.tvdb -> true
            else -> false
        }

        /**
         * Validates a remote address typed by a person.
         *
         * Returns null for blank text, which clears the address, and the
         * address without trailing slashes otherwise; anything that is not
         * an https address with a host throws [RemoteAddressFailure].
         */
        fun remoteUrl(text: String): String? {
            var trimmed = text.trim()
            if (trimmed.isEmpty()) return null
            trimmed = trimmed.trimEnd('/')
            val url = trimmed.toHttpUrlOrNull()
            // The scheme is compared without regard to case, and an address with no host is
            // refused as well.
            if (url == null || url.scheme.lowercase(Locale.ROOT) != "https" || url.host.isEmpty()) {
                throw RemoteAddressFailure()
            }
            return trimmed
        }
    }

    /** What a correction can fail for, kept apart because they mean different
     *  things to recover from. */
    sealed class CorrectionFailure(message: String) : Exception(message) {
        /** The search found nothing carrying the known identifiers. */
        class NoMatch(val count: Int) :
            CorrectionFailure("Jellyfin's search returned $count result(s), none with the known id")

        /** Applied, and Jellyfin still does not carry the known identifiers. */
        class NotApplied(val now: String) :
            CorrectionFailure("applied, but Jellyfin still reads $now")

        /**
         * The providers no longer know the known identifier, but do know the
         * one Jellyfin already carries.
         */
        class KnownIdGone : CorrectionFailure(
            "the metadata providers no longer know the known id, and do know Jellyfin's",
        )
    }

    /** The remote address is not an https address with a host. */
    class RemoteAddressFailure : Exception(
        "The remote address must be an https address, such as https://jellyfin.example.com",
    )
}
