/*
 * Builds the content for a daily highlight from rename history entries. enrichEntries attaches
 * genres, a vote average and a cleaned title to each entry, taking cached movie or TV details
 * first and the genre lookup second. selectBestGenreGroup groups those enriched entries by first
 * genre and picks one group. fallbackSummary builds a one-line count message straight from raw
 * entries. The object holds no state, and isMovie and extractTitle serve both the enrichment and
 * the summary.
 */
package ai.zallavel.core.notifications

import ai.zallavel.core.server.RenameHistoryEntry
import ai.zallavel.core.tmdb.EpisodeLabel
import ai.zallavel.core.tmdb.TMDBDetailCache
import ai.zallavel.core.watcher.WatcherService

/**
 * Pure logic for enriching rename history entries with TMDB data,
 * selecting the best genre group, and building a fallback summary.
 */
object DailyHighlightContentGenerator {

    fun enrichEntries(
        entries: List<RenameHistoryEntry>,
        cache: TMDBDetailCache?,
        genreLookup: (Int) -> List<String> = { emptyList() }
    ): List<EnrichedHighlightEntry> = entries.map { entry ->
        val isMovie = isMovie(entry)
        // These defaults stay when tmdbId is null, cache is null or no details are cached: no
        // genres and a vote average of 0.0.
        var genres = emptyList<String>()
        var voteAverage = 0.0

        val tmdbId = entry.tmdbId
        if (tmdbId != null) {
            if (isMovie) {
                if (cache != null) {
                    val details = cache.cachedMovieDetails(tmdbId)
                    if (details != null) {
                        genres = details.genres?.mapNotNull { it.name } ?: emptyList()
                        voteAverage = details.voteAverage ?: 0.0
                    }
                }
            } else {
                if (cache != null) {
                    val details = cache.cachedTVDetails(tmdbId)
                    if (details != null) {
                        genres = details.genres?.mapNotNull { it.name } ?: emptyList()
                        voteAverage = details.voteAverage ?: 0.0
                    }
                }
            }
            // The lookup runs only for entries that have a tmdbId but got no named genres from the
            // cache; the default lookup returns an empty list.
            if (genres.isEmpty()) {
                genres = genreLookup(tmdbId)
            }
        }

        EnrichedHighlightEntry(
            historyEntry = entry,
            genres = genres,
            voteAverage = voteAverage,
            title = extractTitle(entry.renamedFileName)
        )
    }

    data class GenreGroup(
        val genre: String?,
        val entries: List<RenameHistoryEntry>,
        val bestVoteAverage: Double
    )

    fun selectBestGenreGroup(
        enriched: List<EnrichedHighlightEntry>,
        allEntries: List<RenameHistoryEntry>
    ): GenreGroup {
        val genreMap = mutableMapOf<String, MutableList<EnrichedHighlightEntry>>()

        for (entry in enriched) {
            // Only the first genre of each entry counts, and entries without genres join no group.
            val primary = entry.genres.firstOrNull() ?: continue
            genreMap.getOrPut(primary) { mutableListOf() }.add(entry)
        }

        /**
         * With no genre anywhere, allEntries comes back in its given order with a null genre and a
         * score of 0.0.
         */
        if (genreMap.isEmpty()) {
            return GenreGroup(genre = null, entries = allEntries, bestVoteAverage = 0.0)
        }

        /**
         * A group's score is its best single rating, so ratings 7.2 and 8.1 give 8.1.
         */
        val groups = genreMap.map { (genre, entries) ->
            Triple(genre, entries, entries.maxOf { it.voteAverage })
        }

        // Prefer genre with highest rating; ties broken by larger group, then alphabetically
        val winner = groups.sortedWith(
            compareByDescending<Triple<String, List<EnrichedHighlightEntry>, Double>> { it.third }
                .thenByDescending { it.second.size }
                .thenBy { it.first }
        ).first()

        /**
         * The winner's entries are ordered highest rating first; the sort is stable, so equal
         * ratings keep their input order.
         */
        val sorted = winner.second.sortedByDescending { it.voteAverage }.map { it.historyEntry }
        return GenreGroup(
            genre = winner.first,
            entries = sorted,
            bestVoteAverage = winner.third
        )
    }

    fun fallbackSummary(entries: List<RenameHistoryEntry>): String {
        val movieCount = entries.count { isMovie(it) }
        // Every entry not matched as a movie is counted as an episode.
        val episodeCount = entries.size - movieCount
        val notableTitle = entries.firstOrNull()?.let { extractTitle(it.renamedFileName) }

        val parts = mutableListOf<String>()
        if (movieCount > 0) {
            parts.add("$movieCount movie${if (movieCount == 1) "" else "s"}")
        }
        if (episodeCount > 0) {
            parts.add("$episodeCount episode${if (episodeCount == 1) "" else "s"}")
        }

        val countSummary = parts.joinToString(" and ")

        // For example, three entries (one movie, two episodes) give the first title followed by
        // "and 1 movie and 2 episodes total". A single entry names only its title. The last branch
        // is reached only for an empty list, where countSummary is blank.
        return if (notableTitle != null && entries.size > 1) {
            "🍿 $notableTitle and $countSummary total were added to your library today."
        } else if (notableTitle != null) {
            "🍿 $notableTitle was added to your library today!"
        } else {
            "🍿 $countSummary added to your library today."
        }
    }

    /** Extracts the human-readable title from a renamed filename. */
    fun extractTitle(filename: String): String {
        var name = filename
        // Everything from the first " (" onward is cut off, so "Title (extra).mkv" becomes
        // "Title".
        val parenIdx = name.indexOf(" (")
        if (parenIdx >= 0) name = name.substring(0, parenIdx)
        return EpisodeLabel.displayTags(WatcherService.deletingPathExtension(name))
    }

    /** Returns true when the entry refers to a movie (not TV). */
    internal fun isMovie(entry: RenameHistoryEntry): Boolean =
        entry.mediaType.lowercase().contains("movie")
}
