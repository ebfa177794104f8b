/*
 * Exercises the TMDB client, its caches, the genre store and the metadata enricher against
 * TmdbDevice, whose backend stub serves Catalogue's titles on the renamer TMDB paths. Most tests
 * start the device, which signs it in, and then call through d.core. The content cache test uses
 * TMDBContentCache directly on a MemoryKeyValueStore. The last test queues failing responses on
 * the stub to check retries on Retry-After and a cooldown during which requests fail without being
 * sent.
 */
package ai.zallavel.core.tmdb

import ai.zallavel.core.startup.MemoryKeyValueStore
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject

class TMDBClientTest {
    @Test
    fun `search finds movies by folded title and year, series, multi and people`(): Unit = runBlocking {
        TmdbDevice().use { d ->
            val tmdb = d.start().core.tmdb
            // The unaccented "Amelie" finds the stored "Amélie", so titles are folded before
            // matching; the year must also match, as the 1999 search shows.
            val movie = tmdb.searchMovie("Amelie", "2001").single()
            assertEquals(Catalogue.AMELIE, movie.id)
            assertEquals("2001", movie.year)
            assertEquals(TMDBMediaKind.MOVIE, movie.kind)
            assertEquals("2001-04-25", movie.releaseDate)
            assertTrue(tmdb.searchMovie("Amelie", "1999").isEmpty())
            assertEquals(TMDBMediaKind.SERIES, tmdb.search(TMDBMediaKind.SERIES, "severance", null).single().kind)
            // The multi search "e" also hits AMELIE and INSIDE; with those filtered out, one movie
            // and one series remain, each tagged with its kind.
            assertEquals(setOf(Catalogue.HEAT to TMDBMediaKind.MOVIE, Catalogue.SEVERANCE to TMDBMediaKind.SERIES),
                tmdb.searchMulti("e").filter { it.id != Catalogue.AMELIE && it.id != Catalogue.INSIDE }.map { it.id to it.kind }.toSet())
            assertEquals("Audrey Tautou", tmdb.searchPerson("tautou").single().name)
        }
    }

    @Test
    fun `details carry ratings, seasons, episodes, ids and collections`(): Unit = runBlocking {
        TmdbDevice().use { d ->
            val tmdb = d.start().core.tmdb
            val details = tmdb.movieDetailsWithRatings(Catalogue.AMELIE)
            assertEquals(122, details.runtime)
            // The IMDb rating comes from the stub's ratings entry keyed by the movie's imdb_id.
            assertEquals(8.3, details.orgoRatings?.imdb)
            assertEquals(89.0, tmdb.externalRatings("tt0211915").rottenTomatoes?.toDouble())
            val season = tmdb.seasonDetails(Catalogue.SEVERANCE, 1)
            assertEquals(listOf("Good News About Hell", "Half Loop"), season.episodes?.map { it.name })
            assertEquals("Half Loop", tmdb.episodeDetails(Catalogue.SEVERANCE, 1, 2).name)
            assertEquals("tt11280740", tmdb.tvExternalIds(Catalogue.SEVERANCE).imdbId)
            // The episode group keeps the group's own order, episode 2 before episode 1, not
            // episode-number order.
            assertEquals(listOf("Half Loop", "Good News About Hell"),
                tmdb.episodeGroupDetails(Catalogue.SEVERANCE_GROUP, "en-US").groups?.single()?.episodes?.map { it.name })
            // Collection 77 holds both films whose belongs_to_collection is 77.
            assertEquals(setOf(Catalogue.AMELIE, Catalogue.INSIDE), tmdb.collectionDetails(77).parts?.map { it.id }?.toSet())
            val second = tmdb.movieReviews(Catalogue.AMELIE, 2)
            // There are 25 reviews at 20 per page, so page 2 holds the remaining 5 and there are 2
            // pages in all.
            assertEquals(5, second.results?.size)
            assertEquals(2, second.totalPages)
            // An id that is not in the catalogue throws RequestFailed rather than returning empty
            // details.
            assertFailsWith<TMDBError.RequestFailed> { tmdb.movieDetails(424242) }
        }
    }

    @Test
    fun `discover filters by genre and the content cache keeps a day's carousel`(): Unit = runBlocking {
        TmdbDevice().use { d ->
            val tmdb = d.start().core.tmdb
            // Genre 80 is Crime, which only Heat has.
            assertEquals(listOf(Catalogue.HEAT), tmdb.discoverMovies(genres = "80").results?.map { it.id })
            assertEquals(listOf(Catalogue.AMELIE, Catalogue.INSIDE), tmdb.discoverMovies(originalLanguage = "fr").results?.map { it.id })
            val trending = tmdb.trending().results.orEmpty()
            assertEquals(Catalogue.SEVERANCE, trending.first().id)
            val rows = tmdb.searchMovie("heat", null)
            d.core.tmdbContentCache.cacheTrendingWeek(rows)
            assertEquals(rows, d.core.tmdbContentCache.getTrendingWeek())
        }
    }

    @Test
    fun `content cache expires at the calendar day's end, not after 24 hours`() {
        val store = MemoryKeyValueStore()
        val row = TMDBSearchResult(1, "Heat", "1995", null, null, null, 1, TMDBMediaKind.MOVIE, originalLanguage = "en")
        TMDBContentCache(store).cacheTrendingToday(listOf(row))
        assertEquals(listOf(row), TMDBContentCache(store).getTrendingToday())
        // Written on an earlier calendar day: expired.
        val written = store.getLong(TMDBContentCache.Category.TRENDING_TODAY.timestampKey, 0)
        store.edit().putLong(TMDBContentCache.Category.TRENDING_TODAY.timestampKey, written - 86_400_000L).commit()
        assertNull(TMDBContentCache(store).getTrendingToday())
        // A row without its original language does not count as cached.
        TMDBContentCache(store, { ZoneOffset.UTC }).cacheTrendingToday(listOf(row.copy(originalLanguage = null)))
        assertNull(TMDBContentCache(store, { ZoneOffset.UTC }).getTrendingToday())
    }

    @Test
    fun `catalogue look-ups for the list editor`(): Unit = runBlocking {
        TmdbDevice().use { d ->
            val tmdb = d.start().core.tmdb
            assertEquals("dystopia", tmdb.searchKeyword("dysto").single().name)
            assertEquals("A24", tmdb.searchCompany("a24").single().name)
            // Region priority first, providers without one for the region last.
            assertEquals(listOf("Prime", "Netflix", "Elsewhere"), tmdb.watchProviders("movie", "us").map { it.providerName })
            // Certifications come back sorted by their order field, G (1) before R (4), although
            // the stub lists R first.
            assertEquals(listOf("G", "R"), tmdb.certifications("movie").getValue("US").map { it.certification })
            assertEquals(listOf("French", "German"), tmdb.languages().map { it.englishName })
            assertEquals(listOf("Drama", "Sci-Fi & Fantasy"), tmdb.genres("tv").map { it.name })
            assertEquals("HBO", tmdb.name("network", 49))
        }
    }

    @Test
    fun `genre store and metadata enricher`(): Unit = runBlocking {
        TmdbDevice().use { d ->
            d.start()
            d.core.tmdbGenres.fetchGenresIfNeeded()
            // The genre list comes back sorted by name, although it was stored as Drama, Comedy,
            // Crime.
            assertEquals(listOf("Comedy", "Crime", "Drama"), d.core.tmdbGenres.fetched.value.map { it.name })
            // The enricher returns Heat's id and its genres, Crime then Drama, in the order the
            // details list them.
            val found = assertNotNull(TMDBMetadataEnricher.fetchMetadata(0, "Heat", 1995, TMDBMediaKind.MOVIE, d.core.tmdb))
            assertEquals(Catalogue.HEAT, found.tmdbId)
            assertEquals(listOf("Crime", "Drama"), found.genres)
        }
    }

    @Test
    fun `detail cache survives a restart and the image cache downloads a poster once`(): Unit = runBlocking {
        TmdbDevice().use { d ->
            d.start()
            val details = d.core.tmdb.movieDetails(Catalogue.HEAT)
            d.core.tmdbDetailCache.cacheMovieDetails(details, Catalogue.HEAT)
            // A new cache on the same TMDBDetails folder reads the entry back from disk. Freshness
            // is tracked per kind, so a tv entry under the same id is not fresh.
            val reopened = TMDBDetailCache(java.io.File(d.dataFolder, "TMDBDetails"))
            assertEquals("Heat", reopened.cachedMovieDetails(Catalogue.HEAT)?.title)
            assertTrue(reopened.isFresh("movie", Catalogue.HEAT))
            assertTrue(!reopened.isFresh("tv", Catalogue.HEAT))
            d.images.images["/heat.jpg"] = byteArrayOf(1, 2, 3)
            val url = d.images.logoBase + "/heat.jpg"
            assertEquals(listOf<Byte>(1, 2, 3), d.core.tmdbImageCache.image(url)?.toList())
            // A second image cache with a new OkHttpClient on the same folder serves the poster
            // from disk; the stub saw only one request in all.
            val again = TMDBImageCache(java.io.File(d.dataFolder, "TMDBImages"), OkHttpClient())
            assertEquals(listOf<Byte>(1, 2, 3), again.image(url)?.toList())
            assertEquals(1, d.images.requested.size)
            // A path the image stub does not hold gives null rather than an exception.
            assertNull(d.core.tmdbImageCache.image(d.images.logoBase + "/missing.jpg"))
        }
    }

    @Test
    fun `429 with Retry-After is retried, and a Forbidden body bans every path for the cooldown`(): Unit = runBlocking {
        TmdbDevice().use { d ->
            val tmdb = d.start().core.tmdb
            // With Retry-After 0 the client retries at once, and the second request succeeds.
            d.backend.failNext("GET", "v1/renamer/tmdb/search/movie", 429, headers = mapOf("Retry-After" to "0"))
            assertEquals(Catalogue.HEAT, tmdb.searchMovie("heat", null).single().id)
            // A Retry-After past the limit fails at once.
            d.backend.failNext("GET", "v1/renamer/tmdb/search/tv", 503, headers = mapOf("Retry-After" to "60"))
            // A Retry-After of 60 is over the client's limit, so the 503 surfaces at once with its
            // status code.
            assertEquals(503, assertFailsWith<TMDBError.RequestFailed> { tmdb.searchSeries("severance", null) }.statusCode)
            // A 403 with another body is a plain failure, no ban.
            d.backend.failNext("GET", "v1/renamer/tmdb/search/tv", 403, body = JSONObject().put("detail", "Nope"))
            assertFailsWith<TMDBError.RequestFailed> { tmdb.searchSeries("severance", null) }
            // After the plain 403, the next search goes through.
            assertEquals(1, tmdb.searchSeries("severance", null).size)
            d.backend.failNext("GET", "v1/renamer/tmdb/search/tv", 403, body = JSONObject().put("detail", "Forbidden"))
            assertFailsWith<TMDBError.RequestFailed> { tmdb.searchSeries("severance", null) }
            // After the Forbidden body, a search on a different path also fails with 403, and the
            // request count stays the same, so nothing is sent during the cooldown.
            val sent = d.backend.requests.size
            assertEquals(403, assertFailsWith<TMDBError.RequestFailed> { tmdb.searchMovie("heat", null) }.statusCode)
            assertEquals(sent, d.backend.requests.size)
        }
    }
}
