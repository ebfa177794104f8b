/*
 * Tests the detail and season view models on a TmdbDevice. The detail tests load titles through
 * DetailSource.SearchResult and check details, ratings, review paging, the collection, the logo
 * and a failed fetch. The season tests build SeasonDetailViewModel by hand, passing a Seams object
 * for three Plex seams, the device's seasonPipelineEvents and an injected clock, so the test
 * controls event ages and the searching window.
 */
package ai.zallavel.core.viewmodels

import ai.zallavel.core.startup.MemoryKeyValueStore
import ai.zallavel.core.tmdb.Catalogue
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.core.tmdb.TmdbDevice
import ai.zallavel.core.server.PipelineEventRecord
import java.awt.image.BufferedImage
import java.util.UUID
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ViewModelsTest {
    /**
     * Encodes a blank ARGB image of the given size as PNG; 400 by 100 gives the aspect ratio 4.0
     * checked below.
     */
    private fun png(width: Int, height: Int): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()

    @Test
    fun `detail view model loads details, ratings, reviews, collection and the title logo`(): Unit = runBlocking {
        TmdbDevice().use { d ->
            d.start()
            // Only the PNG logo is served; the SVG path is never put in the stub.
            d.images.images["/logo.png"] = png(400, 100)
            val row = TMDBSearchResult(Catalogue.AMELIE, "Amélie", "2001", null, null, null, 0, TMDBMediaKind.MOVIE)
            val vm = d.core.detailViewModel(DetailSource.SearchResult(row))
            vm.loadDetails()
            assertEquals("Amélie", vm.movieDetails.value?.title)
            assertEquals(8.3, vm.externalRatings.value?.imdb)
            assertTrue(vm.externalRatingsSettled.value)
            // The collection lists only the other part, so Amélie itself is left out.
            assertEquals(listOf(Catalogue.INSIDE), vm.collectionParts.value.map { it.id })
            assertEquals("Paris Films", vm.collectionName.value)
            // The first page gives 20 of the 25 reviews; loading more adds the last 5 and clears
            // hasMoreReviews.
            assertEquals(20, vm.reviews.value.size)
            assertTrue(vm.hasMoreReviews.value)
            vm.loadMoreReviews()
            assertEquals(25, vm.reviews.value.size)
            assertFalse(vm.hasMoreReviews.value)
            // The vector logo is skipped; the PNG one is drawn.
            assertEquals(4.0, vm.titleLogo.value?.aspectRatio)
            assertTrue(vm.titleLogoResolved.value)
            // A second screen for the same title takes the logo from the store.
            val again = d.core.detailViewModel(DetailSource.SearchResult(row))
            again.loadTitleLogo(Catalogue.AMELIE, isMovie = true)
            assertNotNull(again.titleLogo.value)
            // The stub saw a single logo request across both view models.
            assertEquals(listOf("/logo.png"), d.images.requested)
        }
    }

    @Test
    fun `a failed details fetch with nothing cached reports the failure`(): Unit = runBlocking {
        TmdbDevice().use { d ->
            d.start()
            // 424242 is not in the catalogue, so the details fetch fails and nothing is cached for
            // it.
            val row = TMDBSearchResult(424242, "Lost", null, null, null, null, 0, TMDBMediaKind.MOVIE)
            val vm = d.core.detailViewModel(DetailSource.SearchResult(row))
            vm.loadDetails()
            assertTrue(vm.detailsLoadFailed)
            assertFalse(vm.ratingsPending)
        }
    }

    /** The app's Plex seams, as a season screen would hand them in. */
    private class Seams(val index: Map<String, String>) : PlexEpisodeIndexStore, PlexEpisodeIndexFetcher, PlexLibraryTvIds {
        /**
         * Rating keys by TMDB id, in memory; ratingKeys returns an empty map for unknown ids.
         */
        val stored = HashMap<Int, Map<String, String>>()
        override fun ratingKeys(tmdbId: Int): Map<String, String> = stored[tmdbId].orEmpty()
        override fun store(ratingKeys: Map<String, String>, tmdbId: Int) { stored[tmdbId] = ratingKeys }
        override fun remove(tmdbId: Int) { stored.remove(tmdbId) }
        /**
         * Returns the same index whatever is asked.
         */
        override suspend fun fetchEpisodeIndex(seriesId: Int, seriesTitle: String, episodeRatingKeyHints: List<String>) = index
        override suspend fun tvTmdbIds(): Set<Int>? = null
    }

    /**
     * The event id joins tag, phase and time, so events that differ in any of these get different
     * ids.
     */
    private fun event(tag: String?, phase: SeasonEventPhase, at: Instant, key: String? = null) =
        SeasonPipelineEvent(tag + phase + at, at, tag, null, phase, key, null)

    @Test
    fun `season view model loads episodes and the season's Plex state from the household's events`(): Unit = runBlocking {
        TmdbDevice().use { d ->
            d.start()
            // One fixed now serves both the record timestamps and the view model's clock, so
            // secondsAgo sets each event's age.
            val now = Instant.now()
            fun record(tag: String, status: String, secondsAgo: Long, key: String? = null) = PipelineEventRecord(
                id = UUID.randomUUID().toString(), type = "statusChanged", timestamp = (now.epochSecond - secondsAgo).toDouble(),
                source = "macos", severity = "info", tmdbId = Catalogue.SEVERANCE, newStatus = status, episodeTag = tag, plexRatingKey = key,
            )
            // E01 is organized with key rk1; E02 is organized and then unavailable 100 seconds
            // later; S02E01 is organized in another season; E03 is downloading.
            d.core.pipelineEvents.saveBatch(listOf(
                record("S01E01", "organized", 600, "rk1"),
                record("S01E02", "organized", 500),
                record("S01E02", "unavailable", 400),
                record("S02E01", "organized", 300),
                record("S01E03", "downloading", 200),
            ))
            val seams = Seams(emptyMap())
            // The same seams object fills all three Plex seam slots.
            val vm = SeasonDetailViewModel(
                Catalogue.SEVERANCE, "Severance", 1, "Season 1", null, null, null, d.core.tmdb, d.scope, MemoryKeyValueStore(),
                d.core.seasonPipelineEvents, seams, seams, seams, { true }, { now },
            )
            vm.loadEpisodes()
            // Only season 1's catalogue episodes, E01 and E02, are loaded.
            assertEquals(listOf("S01E01", "S01E02"), vm.episodes.value.map { vm.episodeTag(it.episodeNumber ?: 0) })
            vm.loadPlexEpisodeTags()
            // E02's later unavailable event puts it among the removed tags, S02E01 appears in no
            // set for season 1, E03 is in flight, and only E01's rating key is kept.
            assertEquals(setOf("S01E01"), vm.plexEpisodeTags.value)
            assertEquals(setOf("S01E02"), vm.removedEpisodeTags.value)
            assertEquals(setOf("S01E03"), vm.inFlightEpisodeTags.value)
            assertEquals(mapOf("S01E01" to "rk1"), vm.plexEpisodeRatingKeys.value)
            assertTrue(vm.isEpisodeInPlex("S01E01", hasAired = true))
            assertFalse(vm.isEpisodeInPlex("S01E02", hasAired = true))
        }
    }

    @Test
    fun `searching marks persist and lapse after their window`(): Unit = TmdbDevice().use { d ->
        val store = MemoryKeyValueStore()
        // A var read by the clock lambda, so moving it ages the marks for every view model built
        // afterwards.
        var now = Instant.parse("2026-01-01T00:00:00Z")
        val seams = Seams(emptyMap())
        fun vm() = SeasonDetailViewModel(1, "Show", 1, null, null, null, null, d.core.tmdb, d.scope, store,
            d.core.seasonPipelineEvents, seams, seams, seams, { false }, { now })
        // Each vm() is a new view model on the same store, so a mark made by one is read back by
        // the next.
        vm().markSearching("S01E04")
        val reopened = vm().also { it.loadSearchingState() }
        assertTrue(reopened.isSearching("S01E04"))
        // After 31 minutes the mark has lapsed, so the searching window is shorter than that.
        now = now.plus(Duration.ofMinutes(31))
        assertFalse(vm().also { it.loadSearchingState() }.isSearching("S01E04"))
        // Only E02 stays in flight: E01's in-flight event is 25 hours old, and E03 has a later
        // organized event.
        assertEquals(setOf("S01E02"), SeasonDetailViewModel.inFlightTags(listOf(
            event("S01E01", SeasonEventPhase.IN_FLIGHT, now.minus(Duration.ofHours(25))),
            event("S01E02", SeasonEventPhase.IN_FLIGHT, now.minus(Duration.ofHours(1))),
            event("S01E03", SeasonEventPhase.IN_FLIGHT, now.minus(Duration.ofHours(1))),
            event("S01E03", SeasonEventPhase.ORGANIZED, now),
        ), now))
    }
}
