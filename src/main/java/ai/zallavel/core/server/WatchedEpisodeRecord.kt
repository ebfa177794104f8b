/*
 * Holds one watched episode and derives its server record id from show, season, episode and owner.
 */
package ai.zallavel.core.server

import java.util.Locale

/**
 * A single watched episode.
 */
data class WatchedEpisodeRecord(
    val tmdbId: Int,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val viewCount: Int,
    val lastWatchedAt: Double,
    val addedByUserId: String? = null,
) {
    /** Server record-id for this episode row. */
    val recordId: String
        get() {
            // Episodes without an owner all share the "unknown" owner segment.
            val uid = addedByUserId ?: "unknown"
            // For example, 42, season 1, episode 3 and owner abc give watched-ep-42-S01E03-abc.
            return "watched-ep-$tmdbId-S%02dE%02d-$uid".format(Locale.ROOT, seasonNumber, episodeNumber)
        }
}
