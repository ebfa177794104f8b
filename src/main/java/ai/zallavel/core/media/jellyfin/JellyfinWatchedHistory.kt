package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.media.episodeKey
import ai.zallavel.core.media.epochSecondsDouble
import ai.zallavel.core.server.WatchedEpisodeRecord
import ai.zallavel.core.server.WatchedStatusRecord
import java.time.Instant

/**
 * Pure derivation of watch history from Jellyfin's per-user play flags.
 *
 * Two outputs from the same `played` flags: titles (movies' own `userState`, episodes rolled up
 * to their series) for the title-level sync, and per-episode marks for the episode-granular sync.
 *
 * The mass-unwatch guard lives in [isMassDrop]: shared so title- and episode-level syncs can't
 * disagree.
 */
object JellyfinWatchedHistory {

    /**
     * True when a pull looks like a wipe rather than real unwatches: more than [MIN_DROP_ABS]
     * marks went stale AND that's over a quarter of the previous snapshot.
     */
    fun isMassDrop(staleCount: Int, previousCount: Int): Boolean =
        staleCount > MIN_DROP_ABS && staleCount > previousCount / MIN_DROP_FRACTION

    /** Title-level marks — movies directly, episodes rolled up to their watched series. */
    fun records(
        played: List<JellyfinLibraryEntry>,
        index: JellyfinLibraryIndex,
        userId: String,
        now: Instant = Instant.now(),
    ): List<WatchedStatusRecord> {
        class Tally(val title: JellyfinLibraryIndex.Title, var count: Int = 0, var last: Instant? = null)

        val tallies = LinkedHashMap<String, Tally>()
        for (entry in played) {
            /**
             * A null userState or null played flag still counts as watched; only an explicit false
             * skips the entry.
             */
            if (entry.userState?.played == false) continue
            val titleId: String
            val plays: Int
            when (entry.kind) {
                JellyfinLibraryEntry.Kind.MOVIE -> {
                    titleId = entry.id
                    // A missing or zero play count still counts as one view, since the entry is in
                    // the played list.
                    plays = maxOf(entry.userState?.playCount ?: 1, 1)
                }
                // An episode counts its *series* as watched once; the per-episode marks carry
                // the granular detail separately.
                JellyfinLibraryEntry.Kind.EPISODE -> {
                    // An episode without a series id cannot be rolled up and is dropped.
                    titleId = entry.seriesId ?: continue
                    plays = 1
                }
                JellyfinLibraryEntry.Kind.SERIES -> continue
            }
            val title = index.title(titleId) ?: continue
            /**
             * Titles without a tmdb id are dropped, since records are keyed by tmdb id.
             */
            if (title.ids.tmdb == null) continue
            val tally = tallies.getOrPut(titleId) { Tally(title) }
            tally.count += plays
            val last = entry.userState?.lastPlayed
            // Only update when there's an actual date, so a known last-watched date is never lost.
            if (last != null && last > (tally.last ?: Instant.MIN)) tally.last = last
        }
        // One record per tmdb id and type, keeping the one with the most views.
        val byTmdb = HashMap<String, WatchedStatusRecord>()
        for (tally in tallies.values) {
            val tmdb = tally.title.ids.tmdb ?: continue
            val mediaType = if (tally.title.kind == JellyfinLibraryIndex.Title.Kind.MOVIE) "movie" else "series"
            val record = WatchedStatusRecord(
                tmdbId = tmdb,
                mediaType = mediaType,
                title = tally.title.name,
                // Falls back to the scan time when no play date is known.
                lastWatchedAt = (tally.last ?: now).epochSecondsDouble,
                viewCount = tally.count,
                addedByUserId = userId,
                lastModified = now.epochSecondsDouble,
            )
            // Movie and series ids are kept apart, so the same number can appear once as each
            // type.
            val key = "$tmdb-$mediaType"
            val existing = byTmdb[key]
            // On a tie the record seen first is kept; tallies iterate in insertion order, so that
            // is the earlier-played title.
            if (existing != null && existing.viewCount >= record.viewCount) continue
            byTmdb[key] = record
        }
        return byTmdb.values
            .sortedWith(compareBy({ it.tmdbId }, { it.title }))
    }

    /**
     * Episode-granular marks — one per played episode slot, expanded to each covered slot so a
     * multi-episode file marks every slot, keeping the highest view count per slot.
     */
    fun episodeRecords(
        played: List<JellyfinLibraryEntry>,
        index: JellyfinLibraryIndex,
        userId: String,
        now: Instant = Instant.now(),
    ): List<WatchedEpisodeRecord> {
        val byKey = HashMap<String, WatchedEpisodeRecord>()
        played.forEach { entry ->
            if (entry.kind != JellyfinLibraryEntry.Kind.EPISODE || entry.userState?.played == false) return@forEach
            val showTitle = entry.seriesId?.let { index.title(it) } ?: return@forEach
            val tmdb = showTitle.ids.tmdb ?: return@forEach
            // A null episodeNumbers list yields no marks; a two-episode file such as S01E01-E02
            // yields two marks with the same count and date.
            entry.episodeNumbers?.forEach { location ->
                val mark = WatchedEpisodeRecord(
                    tmdbId = tmdb,
                    seasonNumber = location.season,
                    episodeNumber = location.episode,
                    // No show title on the playback item — the title index supplies it.
                    title = showTitle.name,
                    viewCount = maxOf(entry.userState?.playCount ?: 1, 1),
                    lastWatchedAt = (entry.userState?.lastPlayed ?: now).epochSecondsDouble,
                    addedByUserId = userId,
                )
                val key = mark.episodeKey
                // The -1 default lets any first mark in; a later file covering the same slot
                // replaces it only with strictly more views.
                if ((byKey[key]?.viewCount ?: -1) < mark.viewCount) byKey[key] = mark
            }
        }
        // Sorting by episode key gives a stable order, since HashMap iteration order is
        // unspecified.
        return byKey.values.sortedBy { it.episodeKey }
    }

    /**
     * With 40 previous marks, a drop is massive only when more than 10 marks go stale; with 100
     * previous marks, it takes more than 25.
     */
    private const val MIN_DROP_ABS = 10
    private const val MIN_DROP_FRACTION = 4
}
