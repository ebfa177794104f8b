/*
 * Tests TMDB-backed discovery search on a TmdbDevice: the debounced search state, the fallback
 * queries tried when a title search returns nothing, and the nationality and genre alias
 * registries.
 */
package ai.zallavel.core.discover

import ai.zallavel.core.tmdb.Catalogue
import ai.zallavel.core.tmdb.TmdbDevice
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DiscoverSearchTest {
    @Test
    fun `debounced search publishes results and the alias chips`(): Unit = runBlocking {
        TmdbDevice().use { d ->
            val search = d.start().core.discoverSearch
            search.onSearchTextChanged("Heat")
            // onSearchTextChanged is debounced, so the test polls every 10 ms, for at most 3
            // seconds, until searching stops and results arrive.
            withTimeout(3_000) { while (search.isSearching.value || search.results.value.isEmpty()) delay(10) }
            assertEquals(listOf(Catalogue.HEAT), search.results.value.map { it.id })
            // searchImmediately skips the debounce, so the nationality chip is already set when it
            // returns.
            search.searchImmediately("french")
            assertEquals("fr", search.matchedNationality.value?.languageCode)
            // The genre chip is read right after onSearchTextChanged, so alias matching does not
            // wait for the debounce.
            search.onSearchTextChanged("Sci-Fi")
            assertEquals("878", search.matchedGenre.value?.movieGenreId)
            search.clear()
            assertNull(search.matchedGenre.value)
        }
    }

    @Test
    fun `an empty answer falls back to the longest word, then the query without its year`(): Unit = runBlocking {
        TmdbDevice().use { d ->
            val tmdb = d.start().core.tmdb
            val found = DiscoverSearchOrchestrator.searchTitles("Severance Lumon", tmdb)
            assertEquals("Severance", found.answeredQuery)
            assertEquals(listOf(Catalogue.SEVERANCE), found.results.map { it.id })
            assertEquals(listOf("Heat"), DiscoverSearchOrchestrator.searchTitles("Heat 1995", tmdb).results.map { it.title })
            // For "lord of the rings 2001" the fallbacks are the longest word, then the query
            // without its year. In the same way, "Severance" is the fallback that answered
            // "Severance Lumon".
            assertEquals(listOf("rings", "lord of the rings"), DiscoverSearchOrchestrator.fallbackQueries("lord of the rings 2001"))
        }
    }

    @Test
    fun `alias registries match whole keywords only`() {
        assertEquals("Korean", NationalityAliasRegistry.match("K-Drama")?.displayName)
        // Matching is by whole alias: "K-Drama" maps to Korean but "korean drama" finds nothing.
        // Surrounding spaces are trimmed, yet "\tscifi" still returns null.
        assertNull(NationalityAliasRegistry.match("korean drama"))
        assertEquals("Romance", GenreAliasRegistry.match(" romantic ")?.displayName)
        assertNull(GenreAliasRegistry.match("\tscifi"))
    }
}
