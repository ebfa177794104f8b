package ai.zallavel.core.discover

import ai.zallavel.core.tmdb.TMDBText
import kotlin.math.abs

/**
 * Local, zero-network engine backing search autocorrect, typeahead and
 * smart zero-result recovery.
 *
 * - [preprocessQuery]        — pre-flight noise / stray-character cleanup.
 * - [bestLocalMatch]         — closest local title for zero-result recovery.
 * - [typeaheadSuggestions]   — prefix-based typeahead suggestions while typing.
 */
object SearchSuggestionEngine {

    private val NOISE_SUFFIXES = listOf(
        " movie", " show", " series", " tv", " film", " season", " episode"
    )

    /** Minimum query length required before suggestions are attempted. */
    private const val MIN_QUERY = 2

    /** Minimum title length for a candidate to be considered meaningful. */
    private const val MIN_TITLE = 3

    /**
     * Pre-flight query clean-up: strips trailing noise words and collapses
     * character repetitions. Returns null when the cleanup leaves the
     * normalized query unchanged.
     */
    fun preprocessQuery(query: String): String? {
        var cleaned = TMDBText.normalizedForSearch(query)
        for (suffix in NOISE_SUFFIXES) {
            if (cleaned.lowercase().endsWith(suffix)) {
                // Suffixes are checked in list order, one pass each, so "x tv show" loses " show"
                // then " tv", but "x show tv" keeps " show".
                cleaned = cleaned.dropLast(suffix.length).trim(' ')
            }
        }
        cleaned = TMDBText.collapseRepeatedLetters(cleaned)
        // Compared case-insensitively against the untouched normalization, so a case-only change
        // still yields null.
        if (cleaned.lowercase() == TMDBText.normalizedForSearch(query).lowercase()) {
            return null
        }
        return cleaned
    }

    enum class SuggestionSource { RECENT_SEARCH, WATCHLIST, TRENDING }

    data class Suggestion(val title: String, val source: SuggestionSource)

    /**
     * Returns the best fallback local title for a zero-result [query], or
     * null when no sensible match exists.
     *
     * Tries a typo match of the whole query against watchlist and cached titles,
     * then retries with the longest word of a multi-word query.
     */
    fun bestLocalMatch(
        query: String,
        recentSearches: List<String>,
        watchlistTitles: List<String>,
        cachedTitles: List<String>
    ): Suggestion? {
        closestTitle(query, watchlistTitles, cachedTitles)?.let { return it }
        /**
         * Single-word queries, or a longest word under MIN_TITLE, give no second attempt.
         */
        val longest = longestWord(query) ?: return null
        return closestTitle(longest, watchlistTitles, cachedTitles)
    }

    private fun longestWord(query: String): String? {
        // Splits on any run of characters that are neither letters nor digits, in any script.
        val words = query.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        if (words.size <= 1) return null
        return words.maxByOrNull { it.length }?.takeIf { it.length >= MIN_TITLE }
    }

    /**
     * Returns the most similar local title to [query] using Levenshtein
     * distance, or null when nothing is close enough.
     */
    private fun closestTitle(
        query: String,
        watchlistTitles: List<String>,
        cachedTitles: List<String>
    ): Suggestion? {
        val normalizedQuery = query.lowercase().trim(' ')
        if (normalizedQuery.length < MIN_QUERY) return null

        val seen = HashSet<String>()
        // Dedup is case-insensitive and keeps the first occurrence, so a title in both lists is
        // tagged WATCHLIST.
        val candidates = (watchlistTitles.map { it to SuggestionSource.WATCHLIST } +
            cachedTitles.map { it to SuggestionSource.TRENDING })
            .filter { seen.add(it.first.lowercase()) }

        var best: Triple<String, Int, SuggestionSource>? = null
        for ((raw, source) in candidates) {
            val normalizedTitle = raw.lowercase()
            if (normalizedTitle == normalizedQuery) continue
            // Prefix relations in either direction are left to typeahead, so recovery only offers
            // titles that differ inside the word, not by extension.
            if (normalizedTitle.length < MIN_TITLE || normalizedQuery.startsWith(normalizedTitle) || normalizedTitle.startsWith(normalizedQuery)) continue
            val distance = TMDBText.levenshteinDistance(normalizedQuery, normalizedTitle)
            val maxLen = maxOf(normalizedQuery.length, normalizedTitle.length)
            // Example: query "interstelar" (11) vs "interstellar" (12) gives maxLen 12, 12 * 0.20
            // = 2.4 truncated to 2, so the threshold is 2; short titles also get the floor of 2.
            val threshold = maxOf(MIN_DISTANCE_THRESHOLD, (maxLen * DISTANCE_FRACTION).toInt())
            // Small distances that only reflect a length difference are not treated as typos.
            if (distance <= threshold && (abs(normalizedQuery.length - normalizedTitle.length) != distance || distance > MIN_DISTANCE_THRESHOLD)) {
                // Strict less-than keeps the first candidate on ties, so watchlist titles win over
                // cached ones at equal distance.
                if (best == null || distance < best.second) {
                    best = Triple(raw, distance, source)
                }
            }
        }
        return best?.let { Suggestion(it.first, it.third) }
    }

    /** Lower bound of the Levenshtein distance threshold for a plausible typo match. */
    private const val MIN_DISTANCE_THRESHOLD = 2

    /** Fraction of the longer string's length used as a proportional Levenshtein threshold. */
    private const val DISTANCE_FRACTION = 0.20

    /**
     * Returns up to [limit] prefix-based typeahead suggestions for a partial [prefix],
     * drawn from recent searches, watchlist titles, and cached trending titles —
     * in that priority order.
     */
    fun typeaheadSuggestions(
        prefix: String,
        recentSearches: List<String>,
        watchlistTitles: List<String>,
        trendingTitles: List<String>,
        limit: Int = DEFAULT_TYPEAHEAD_LIMIT
    ): List<Suggestion> {
        val normalizedPrefix = prefix.lowercase().trim(' ')
        if (normalizedPrefix.length < MIN_QUERY) return emptyList()

        val out = ArrayList<Suggestion>()
        val seen = HashSet<String>()
        val pools: List<Pair<List<String>, SuggestionSource>> = listOf(
            recentSearches to SuggestionSource.RECENT_SEARCH,
            watchlistTitles to SuggestionSource.WATCHLIST,
            trendingTitles to SuggestionSource.TRENDING
        )
        for ((pool, source) in pools) {
            for (title in pool) {
                // The limit is checked before each title, so a limit of zero or less returns an
                // empty list.
                if (out.size >= limit) return out
                val lower = title.lowercase()
                // seen.add runs before the equality check, so an exact match of the prefix still
                // blocks later duplicates of itself while never being suggested.
                if (lower.startsWith(normalizedPrefix) && seen.add(lower) && lower != normalizedPrefix) {
                    out += Suggestion(title, source)
                }
            }
        }
        return out
    }

    private const val DEFAULT_TYPEAHEAD_LIMIT = 5
}
