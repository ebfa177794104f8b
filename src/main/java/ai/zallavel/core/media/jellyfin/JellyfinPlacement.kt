package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.media.WatchProgressLimits
import ai.zallavel.core.server.WatchProgressRecord
import java.time.Instant

/**
 * Where-you-are on Jellyfin: turns a member's Jellyfin listing into placements (title, season,
 * episode and position, keyed by TMDB id so they survive a server switch), carries them to and
 * from the backend's watch-progress records, and writes them back onto Jellyfin items.
 *
 * A place is only written where it moves the member forward: a Jellyfin item already played or
 * already further along is left as it is.
 */
object JellyfinPlacement {

    /** What one resume-point write did. */
    enum class WriteResult { MOVED, ALREADY_THERE, FAILED }

    /**
     * A position worth carrying: past the first [WatchProgressLimits.MINIMUM_POSITION_MS] and
     * short of [WatchProgressLimits.COMPLETION_RATIO] of a known duration.
     */
    fun isInProgress(viewOffsetMs: Int, durationMs: Int): Boolean =
        durationMs > 0 &&
            viewOffsetMs >= WatchProgressLimits.MINIMUM_POSITION_MS &&
            viewOffsetMs < durationMs * WatchProgressLimits.COMPLETION_RATIO

    /**
     * The in-progress entries as placements, and how many in-progress entries had no TMDB id to
     * carry them by.
     */
    fun inProgress(
        entries: List<JellyfinLibraryEntry>,
        index: JellyfinLibraryIndex,
        now: Instant,
    ): Pair<List<PlacedItem>, Int> = placed(entries, index, now) { entry, state ->
        if (isInProgress(state.positionMs, entry.durationMs)) state.positionMs else null
    }

    /** The played entries as placements at their full duration, and how many had no TMDB id. */
    fun played(
        entries: List<JellyfinLibraryEntry>,
        index: JellyfinLibraryIndex,
        now: Instant,
    ): Pair<List<PlacedItem>, Int> = placed(entries, index, now) { entry, state ->
        if (state.played) entry.durationMs else null
    }

    private fun placed(
        entries: List<JellyfinLibraryEntry>,
        index: JellyfinLibraryIndex,
        now: Instant,
        position: (JellyfinLibraryEntry, JellyfinLibraryEntry.UserState) -> Int?,
    ): Pair<List<PlacedItem>, Int> {
        val out = mutableListOf<PlacedItem>()
        var unplaceable = 0
        for (entry in entries) {
            // Entries with no user state are skipped without counting as unplaceable.
            val state = entry.userState ?: continue
            // A null from the selector means the entry does not qualify, so it is not counted
            // either.
            val positionMs = position(entry, state) ?: continue
            val place = when (entry.kind) {
                JellyfinLibraryEntry.Kind.MOVIE -> {
                    // The TMDB id is tried from the index by file path, then from the index by
                    // item id, then from Jellyfin's own provider ids.
                    val tmdb = entry.path?.let { index.movie(it) }?.ids?.tmdb
                        ?: index.title(entry.id)?.ids?.tmdb
                        ?: entry.providerIds.tmdb
                    // Without a last-played time, now stands in, which favours this place in
                    // merged.
                    tmdb?.let { PlacedItem(it, true, null, null, entry.name, positionMs, entry.durationMs, state.lastPlayed ?: now) }
                }
                JellyfinLibraryEntry.Kind.EPISODE -> {
                    // Episodes take the TMDB id only from their series in the index; the episode's
                    // own provider ids are not consulted.
                    val series = entry.seriesId?.let { index.title(it) }
                    val tmdb = series?.ids?.tmdb
                    val season = entry.season
                    val episode = entry.episode
                    // A missing series TMDB id, season or episode counts the entry as unplaceable.
                    if (tmdb == null || season == null || episode == null) null
                    else PlacedItem(tmdb, false, season, episode, series.name, positionMs, entry.durationMs, state.lastPlayed ?: now)
                }
                // Series rows are skipped without counting as unplaceable.
                JellyfinLibraryEntry.Kind.SERIES -> continue
            }
            if (place == null) unplaceable += 1 else out += place
        }
        return out to unplaceable
    }

    /** The backend record for one placement of [userId]'s. */
    fun record(place: PlacedItem, userId: String): WatchProgressRecord = WatchProgressRecord(
        tmdbId = place.tmdbId,
        mediaType = if (place.isMovie) "movie" else "series",
        seasonNumber = place.season,
        episodeNumber = place.episode,
        ratingKey = "",
        positionMs = place.positionMs,
        durationMs = place.durationMs,
        title = place.title,
        addedByUserId = userId,
        lastWatchedAt = place.lastActivity.toEpochMilli() / 1000.0,
        lastModified = System.currentTimeMillis() / 1000.0,
    )

    /** A saved record as a placement; null without a TMDB id, or an episode without its numbers. */
    fun item(record: WatchProgressRecord): PlacedItem? {
        val tmdb = record.tmdbId ?: return null
        // Any media type other than "movie" is read as an episode.
        val isMovie = record.mediaType == "movie"
        if (!isMovie && (record.seasonNumber == null || record.episodeNumber == null)) return null
        // lastWatchedAt is in seconds: 1700.25 becomes 1700250 ms.
        return PlacedItem(
            tmdbId = tmdb,
            isMovie = isMovie,
            season = if (isMovie) null else record.seasonNumber,
            episode = if (isMovie) null else record.episodeNumber,
            title = record.title,
            positionMs = record.positionMs,
            durationMs = record.durationMs,
            lastActivity = Instant.ofEpochMilli((record.lastWatchedAt * 1000).toLong()),
        )
    }

    /** One placement per title: the latest [PlacedItem.lastActivity] wins, the earlier list on a tie. */
    fun merged(lists: List<List<PlacedItem>>): List<PlacedItem> {
        // LinkedHashMap keeps keys in first-seen order; replacing a value does not move its key.
        val byKey = LinkedHashMap<String, PlacedItem>()
        for (list in lists) for (place in list) {
            val held = byKey[place.key]
            // The comparison is strict, so on equal lastActivity the place seen first, from the
            // earlier list, stays.
            if (held == null || place.lastActivity.isAfter(held.lastActivity)) byKey[place.key] = place
        }
        return byKey.values.toList()
    }

    /** Finds the Jellyfin item a placement belongs to, by TMDB id (and season and episode). */
    class Lookup(entries: List<JellyfinLibraryEntry>, private val index: JellyfinLibraryIndex) {
        /**
         * Episodes with no series id can never be matched.
         */
        private val episodes: Map<String, List<JellyfinLibraryEntry>> =
            entries.filter { it.kind == JellyfinLibraryEntry.Kind.EPISODE && it.seriesId != null }
                .groupBy { it.seriesId!! }

        fun itemId(place: PlacedItem): String? {
            // With several movies sharing a TMDB id, the first in the index wins.
            if (place.isMovie) return index.movies.firstOrNull { it.ids.tmdb == place.tmdbId }?.itemId
            val season = place.season ?: return null
            val episode = place.episode ?: return null
            // Every series item with this TMDB id is searched. A multi-episode file matches any of
            // its episode numbers.
            return index.series(null, null, place.tmdbId).asSequence()
                .flatMap { episodes[it.itemId].orEmpty().asSequence() }
                .firstOrNull { e -> e.episodeNumbers?.contains(EpisodeNumber(season, episode)) == true }
                ?.id
        }
    }

    /** [userId]'s current state of every movie and episode, by item id. */
    suspend fun currentStates(userId: String, client: JellyfinClient): Map<String, JellyfinLibraryEntry.UserState> =
        client.libraryEntries(listOf(JellyfinLibraryEntry.Kind.MOVIE, JellyfinLibraryEntry.Kind.EPISODE), userId)
            .mapNotNull { entry -> entry.userState?.let { entry.id to it } }
            .toMap()

    /** Write every placement it can find an item for; the rest count as unmatched. */
    suspend fun apply(
        placements: List<PlacedItem>,
        userId: String,
        lookup: Lookup,
        current: Map<String, JellyfinLibraryEntry.UserState>,
        client: JellyfinClient,
    ): PlacementTally {
        val tally = PlacementTally()
        for (place in placements) {
            // Unmatched placements are counted but never written.
            val itemId = lookup.itemId(place)
            if (itemId == null) {
                tally.unmatched += 1
                continue
            }
            when (write(place, itemId, userId, current, client)) {
                WriteResult.MOVED -> tally.moved += 1
                WriteResult.ALREADY_THERE -> tally.alreadyThere += 1
                WriteResult.FAILED -> tally.failed += 1
            }
        }
        return tally
    }

    /**
     * Set the item's resume point to the placement's position, unless Jellyfin already has it
     * played or at or past that point.
     */
    suspend fun write(
        place: PlacedItem,
        itemId: String,
        userId: String,
        current: Map<String, JellyfinLibraryEntry.UserState>,
        client: JellyfinClient,
    ): WriteResult {
        // With no known state for the item, the write goes ahead unconditionally.
        val state = current[itemId]
        // An equal position counts as already there. A played item is never rewound, even to an
        // earlier resume point.
        if (state != null && (state.played || state.positionMs >= place.positionMs)) return WriteResult.ALREADY_THERE
        return try {
            client.setPlaybackPosition(itemId, userId, JellyfinTicks.ticks(place.positionMs))
            WriteResult.MOVED
        } catch (e: Exception) {
            // A broad catch also takes a coroutine CancellationException, so it goes to
            // rethrowIfCancelled before anything counts as FAILED.
            rethrowIfCancelled(e)
            WriteResult.FAILED
        }
    }
}
