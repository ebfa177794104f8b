package ai.zallavel.core.discover

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.core.tmdb.TMDBText
import java.util.concurrent.CancellationException
import kotlin.collections.IndexedValue
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Debounced TMDB title search for Discover.
 *
 *  - **Debounce**: each keystroke cancels the in-flight search, and the lookup
 *    waits [debounceMillis] before going out.
 *  - **Query fallbacks**: when a query returns nothing, simpler queries are
 *    tried in turn until one returns results.
 *  - **Genre + nationality alias matching** runs locally on every keystroke so
 *    the caller can render the chip rows before TMDB responds.
 *
 * Results are raw TMDB hits. Pure Kotlin/coroutines; safe to unit-test with a
 * fake [TMDBClientProtocol] and `runTest`.
 */
class DiscoverSearchOrchestrator(
    private val tmdbClient: TMDBClientProtocol,
    private val scope: CoroutineScope,
    /** 0 skips the debounce delay. */
    private val debounceMillis: Long = DEFAULT_DEBOUNCE_MS,
) {
    private val _results = MutableStateFlow<List<TMDBSearchResult>>(emptyList())
    val results: StateFlow<List<TMDBSearchResult>> = _results.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    private val _matchedGenre = MutableStateFlow<GenreSearchMatch?>(null)
    val matchedGenre: StateFlow<GenreSearchMatch?> = _matchedGenre.asStateFlow()

    private val _matchedNationality = MutableStateFlow<NationalitySearchMatch?>(null)
    val matchedNationality: StateFlow<NationalitySearchMatch?> = _matchedNationality.asStateFlow()

    private var searchJob: Job? = null

    /**
     * Called on every keystroke. Updates the alias-chip matches immediately and
     * runs the TMDB lookup after [debounceMillis]. A query that sanitizes to
     * nothing clears results and matches instead.
     */
    fun onSearchTextChanged(query: String) {
        // Cancelling first means a quick run of keystrokes leaves only the last one's job alive.
        searchJob?.cancel()

        // An empty sanitized query resets everything, so chips and stale results disappear
        // together.
        val trimmed = TMDBText.sanitizedSearchQuery(query) ?: run {
            _isSearching.value = false
            _results.value = emptyList()
            _matchedGenre.value = null
            _matchedNationality.value = null
            return
        }

        _matchedGenre.value = GenreAliasRegistry.match(trimmed)
        _matchedNationality.value = NationalityAliasRegistry.match(trimmed)

        // Set before the launch so the spinner shows for the whole debounce wait.
        _isSearching.value = true
        searchJob = scope.launch {
            if (debounceMillis > 0) delay(debounceMillis)
            performSearch(trimmed)
        }
    }

    /** Run immediately without debouncing; cancels any pending keystroke search. */
    fun searchImmediately(query: String) {
        searchJob?.cancel()

        // Unlike onSearchTextChanged, an empty query leaves the current results and flags
        // untouched, though the pending search is still cancelled.
        val trimmed = TMDBText.sanitizedSearchQuery(query) ?: return
        _matchedGenre.value = GenreAliasRegistry.match(trimmed)
        _matchedNationality.value = NationalityAliasRegistry.match(trimmed)

        _isSearching.value = true
        searchJob = scope.launch { performSearch(trimmed) }
    }

    /** Cancel any in-flight search and clear results/state; call on dismiss. */
    fun clear() {
        searchJob?.cancel()
        _results.value = emptyList()
        _isSearching.value = false
        _matchedGenre.value = null
        _matchedNationality.value = null
    }

    /**
     * Only [CancellationException] (and cancelled-coroutine conditions) propagate
     * so structured concurrency still works. Any other error is logged, sets
     * [isSearching] false and leaves [results] empty.
     */
    private suspend fun performSearch(query: String) {
        try {
            val firstPage = searchTitles(query, tmdbClient)
            // A cancelled search must not overwrite results published by the search that replaced
            // it.
            coroutineContext.ensureActive()
            _results.value = firstPage.results
            _isSearching.value = false
        } catch (e: CancellationException) {
            // Timing, not an error: a superseded search is normal behavior.
            throw e
        } catch (error: Exception) {
            // If the failure came from cancellation racing with the error, rethrow here so a stale
            // failure does not clear newer results.
            coroutineContext.ensureActive()
            AppLogger.error("Search failed: ${error.message ?: error}")
            _results.value = emptyList()
            _isSearching.value = false
        }
    }

    /** Search result: the hits plus the query that produced them. */
    data class TitleSearch(val results: List<TMDBSearchResult>, val answeredQuery: String)

    companion object {
        const val DEFAULT_DEBOUNCE_MS: Long = 350L

        /** Cap on the results returned by [ranked]. */
        const val RESULT_LIMIT = 20

        /** Shortest single word used as a fallback query. */
        private const val MIN_FALLBACK_WORD = 3

        /** Shortest punctuation-free fallback query. */
        private const val MIN_PLAIN_QUERY = 2
        private val YEAR = Regex("\\b(?:19|20)\\d{2}\\b")

        /** Searches the query, then the fallback queries in order until one
         *  returns results; the results are ordered by [matchOrdered]. */
        suspend fun searchTitles(query: String, client: TMDBClientProtocol): TitleSearch {
            var answered = query
            var results = fetchRanked(answered, client)
            for (fallback in fallbackQueries(query)) {
                // The check sits at the top of the loop so the first result set is kept when it is
                // non-empty, and fallbacks are tried only while nothing has been found.
                if (results.isNotEmpty()) break
                coroutineContext.ensureActive()
                results = fetchRanked(fallback, client)
                // The answered query follows the last fallback tried, even when that one also came
                // back empty.
                answered = fallback
            }
            return TitleSearch(matchOrdered(results, answered, query), answered)
        }

        /**
         * Whole-title matches surface first, and within that a release year the
         * user typed wins; otherwise TMDB's order is kept. Titles are compared
         * normalized (punctuation-, case- and diacritic-insensitive, leading
         * article dropped), with any trailing year removed from the answered query.
         */
        fun matchOrdered(
            results: List<TMDBSearchResult>,
            answered: String,
            typed: String,
        ): List<TMDBSearchResult> {
            // The year is stripped because a query like "Dune 2021" would otherwise never equal
            // the normalized title "dune".
            val wanted = normalizedTitle(TMDBText.removingTrailingYear(answered) ?: answered)
            // Years come from what the user typed, not the answered query, so the year still
            // counts after a fallback dropped it.
            val years = YEAR.findAll(typed).map { it.value }.toSet()

            /** A result's rank, lowest wins. */
            fun band(r: TMDBSearchResult): Int {
                val exact = normalizedTitle(r.title) == wanted
                val year = r.year?.let { years.contains(it) } ?: false
                // Bands: 0 = exact title and typed year, 1 = exact title only, 2 = typed year
                // only, 3 = neither. So a year match never lifts a non-exact title above an exact
                // one.
                return (if (exact) 0 else 2) + (if (year) 0 else 1)
            }

            return results.withIndex()
                .sortedWith(compareBy<IndexedValue<TMDBSearchResult>> { band(it.value) }.thenBy { it.index })
                .map { it.value }
        }

        /** Punctuation-insensitive, case-insensitive, leading article dropped:
         *  "What We Do in the Shadows" == "What We Do In The Shadows". */
        fun normalizedTitle(title: String): String {
            // Every non-alphanumeric character becomes a space, so "Spider-Man" and "Spider Man"
            // both normalize to "spider man".
            val words = TMDBText.foldDiacritics(title).lowercase().map { if (it.isLetterOrDigit()) it else ' ' }
                .joinToString("").split(' ').filter { it.isNotEmpty() }
            // Only one leading article is dropped: "The A-Team" becomes "a team".
            val core = if (words.firstOrNull() in ARTICLES) words.drop(1) else words
            return core.joinToString(" ")
        }

        private val ARTICLES = setOf("the", "a", "an")

        private val FALLBACK_SEPARATORS = charArrayOf(' ', '-', ':', ',')

        /** Multi search; if it fails, movies and series are searched in
         *  parallel and merged by [ranked]. */
        private suspend fun fetchRanked(query: String, client: TMDBClientProtocol): List<TMDBSearchResult> {
            try {
                return client.searchMulti(query)
            } catch (ce: CancellationException) {
                throw ce
            } catch (exc: Exception) {
                AppLogger.error("Multi search unavailable, ranking two lists: ${exc.message ?: exc}")
            }
            // coroutineScope makes a failure in either fetch cancel the other and propagate; no
            // second fallback exists.
            return coroutineScope {
                val movieFetch = async { client.searchMovie(query, null) }
                val tvFetch = async { client.searchSeries(query, null) }
                ranked(movieFetch.await(), tvFetch.await())
            }
        }

        /** Simpler queries to try, in order: the longest word (when there are
         *  several and it is long enough), the query with a trailing year
         *  stripped, then the query with all punctuation dropped. */
        fun fallbackQueries(query: String): List<String> {
            val words = query.split(*FALLBACK_SEPARATORS).filter { it.isNotEmpty() }
            val candidates = buildList {
                if (words.size > 1) {
                    // For "the lord of the rings" the candidate is "rings"; maxByOrNull keeps the
                    // first of equally long words. A single-word query yields no word candidate
                    // because it would just repeat the query.
                    words.maxByOrNull { it.length }?.takeIf { it.length >= MIN_FALLBACK_WORD }?.let { add(it) }
                }
                TMDBText.removingTrailingYear(query)?.takeIf { it != query }?.let { add(it) }
                // Separators other than spaces are removed, not spaced: "spider-man" becomes
                // "spiderman".
                val plain = query.filter { it.isLetterOrDigit() || it == ' ' }.trim(' ')
                if (plain != query && plain.length >= MIN_PLAIN_QUERY) add(plain)
            }
            // Distinct, case-insensitively.
            val seen = HashSet<String>()
            // First occurrence wins, so the earlier, preferred candidate is kept when two differ
            // only in case.
            return candidates.filter { seen.add(it.lowercase()) }
        }

        /** Ranking for the fallback path: the two lists interleaved
         *  rank-for-rank, each capped at [RESULT_LIMIT]; within a rank the
         *  higher vote count, then the later release date, comes first. */
        fun ranked(
            movies: List<TMDBSearchResult>,
            series: List<TMDBSearchResult>,
        ): List<TMDBSearchResult> {
            val movies = movies.take(RESULT_LIMIT)
            val series = series.take(RESULT_LIMIT)

            val byRelevance = compareByDescending<TMDBSearchResult> { it.voteCount }
                .thenByDescending { it.releaseDate.orEmpty() }
            // Capacity is only a hint; the loop below can add up to 2 * RESULT_LIMIT items before
            // the final take trims them.
            val out = ArrayList<TMDBSearchResult>(minOf(movies.size + series.size, RESULT_LIMIT))
            for (rank in 0 until maxOf(movies.size, series.size)) {
                // Each rank adds the movie and series at that position, better-voted first: ranks
                // 0,0,1,1,...
                out += listOfNotNull(movies.getOrNull(rank), series.getOrNull(rank))
                    .sortedWith(byRelevance)
            }
            return out.take(RESULT_LIMIT)
        }
    }
}
