package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.SonarrFullEpisode
import ai.zallavel.core.arr.SonarrGrabRejection
import ai.zallavel.core.arr.SonarrRelease
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.rename.MediaType
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The release-name and release-choice rules the smart grabs rest on. */
class ReleaseRulesTest {

    @Test
    fun garbageNamesAreToldFromReleaseNames() {
        val garbage = listOf(
            "",
            "a3f5c2e9d1b7480c9e6f2a1b3c4d5e6f",
            "0b5f2c3d-1a2b-4c3d-9e8f-7a6b5c4d3e2f",
            "QmFzZTY0RW5jb2RlZFJlbGVhc2VOYW1l",
            "Movie.2020.1080p.WEB.exe",
            "SomeLongNameWithoutSeparators",
        )
        for (name in garbage) assertTrue(StatusPollingService.isGarbageReleaseName(name), name)
        assertFalse(StatusPollingService.isGarbageReleaseName("The.Matrix.1999.1080p.BluRay.x264-GRP"))
        assertFalse(StatusPollingService.isGarbageReleaseName("Short.Name"))
    }

    @Test
    fun seasonPacksAreToldFromEpisodesAndMovies() {
        assertTrue(StatusPollingService.isTVSeasonPackTitle("Show.Name.S01.1080p.WEB-DL"))
        assertTrue(StatusPollingService.isTVSeasonPackTitle("Show Name Season 2 1080p"))
        assertTrue(StatusPollingService.isTVSeasonPackTitle("Show.Name.Complete.Series.720p"))
        assertFalse(StatusPollingService.isTVSeasonPackTitle("Show.Name.S01E02.1080p.WEB-DL"))
        assertFalse(StatusPollingService.isTVSeasonPackTitle("Movie.Name.2019.1080p.BluRay"))
    }

    @Test
    fun relevanceNeedsTheTitlesSignificantWords() {
        assertTrue(StatusPollingService.releaseTitleIsRelevant("The.Dark.Knight.2008.1080p", "The Dark Knight"))
        assertFalse(StatusPollingService.releaseTitleIsRelevant("Dark.Waters.2019.1080p", "The Dark Knight"))
        assertTrue(StatusPollingService.releaseTitleIsRelevant("El.Laberinto.del.Fauno.2006", "Pan's Labyrinth", listOf("El laberinto del fauno")))
    }

    @Test
    fun resolutionsRankFromSdToUhd() {
        assertEquals("1080p", StatusPollingService.extractResolution("Bluray-1080p"))
        assertEquals("2160p", StatusPollingService.extractResolution("WEB 4K"))
        assertNull(StatusPollingService.extractResolution("DVD"))
        val order = listOf("480p", "720p", "1080p", "2160p").map { StatusPollingService.resolutionOrder(it) }
        assertEquals(order.sorted(), order)
        assertEquals(0, StatusPollingService.resolutionOrder(null))
    }

    private val show = WatchlistItem(tmdbId = 1399, title = "Game of Thrones", mediaType = MediaType.series)

    private fun context(failedGUIDs: Set<String> = emptySet(), targetResOrder: Int = 0, wantsDub: Boolean = false) =
        SonarrGrabContext(
            item = show,
            failedTitles = emptySet(),
            failedGUIDs = failedGUIDs,
            targetResOrder = targetResOrder,
            isForeignShowAllowed = false,
            foreignFallback = false,
            wantsDub = wantsDub,
            preferredAudioLanguage = "en",
        )

    private fun release(
        guid: String,
        title: String = "Game.of.Thrones.S01E01.1080p.WEB-DL-GRP",
        score: Int = 10,
        seeders: Int = 20,
        rejections: List<String> = emptyList(),
        quality: String = "WEBDL-1080p",
    ) = SonarrRelease(
        guid = guid, title = title, indexerId = 1, size = 2_000_000_000L, seeders = seeders,
        customFormatScore = score, rejected = rejections.isNotEmpty(), rejectionReasons = rejections,
        languageNames = listOf("English"), qualityName = quality, indexer = "idx",
        fullSeason = false, seasonNumber = 1, infoHash = null,
    )

    @Test
    fun sonarrGrabRejectsWhatWouldFail() {
        val ctx = context(failedGUIDs = setOf("failed"), targetResOrder = 3)
        assertNull(sonarrGrabRejection(ctx, release("ok"), minimumSeeders = 2))
        assertEquals(SonarrGrabRejection.FAILED_BEFORE, sonarrGrabRejection(ctx, release("failed"), 2))
        assertEquals(SonarrGrabRejection.LOW_SEEDERS, sonarrGrabRejection(ctx, release("few", seeders = 1), 2))
        assertEquals(SonarrGrabRejection.ARR_REJECTION, sonarrGrabRejection(ctx, release("blocked", rejections = listOf("Release is blocklisted")), 2))
        assertEquals(SonarrGrabRejection.NEGATIVE_SCORE, sonarrGrabRejection(ctx, release("neg", score = -5), 2))
        // Overriding a rejection needs a positive score.
        assertEquals(
            SonarrGrabRejection.NEGATIVE_SCORE,
            sonarrGrabRejection(ctx, release("cf", score = 0, rejections = listOf("Custom Formats score 0 is below minimum")), 2),
        )
        assertEquals(SonarrGrabRejection.WRONG_RESOLUTION, sonarrGrabRejection(ctx, release("720", quality = "WEBDL-720p"), 2))
        assertEquals(SonarrGrabRejection.WRONG_TITLE, sonarrGrabRejection(ctx, release("other", title = "House.of.Cards.S01E01.1080p"), 2))
        assertEquals(
            SonarrGrabRejection.ANIME_PREFERENCE,
            sonarrGrabRejection(context(wantsDub = true), release("sub", title = "Game.of.Thrones.S01E01.1080p.JAPANESE"), 2),
        )
    }

    @Test
    fun sonarrGrabPrefersScoreThenSeeders() {
        val picked = listOf(
            release("low", score = 5, seeders = 100),
            release("high-few", score = 20, seeders = 3),
            release("high-many", score = 20, seeders = 50),
        ).sortedWith { a, b -> compareSonarrByScoreAndSeeders(a, b) }
        assertEquals(listOf("high-many", "high-few", "low"), picked.map { it.guid })
    }

    @Test
    fun theFirstMissingAiredEpisodeIsSearched() {
        val now = Instant.parse("2024-06-01T00:00:00Z")
        fun ep(id: Int, season: Int, number: Int, aired: String?, hasFile: Boolean = false, monitored: Boolean = true) =
            SonarrFullEpisode(id, 7, season, number, null, null, aired, hasFile, monitored, null, null)
        val episodes = listOf(
            ep(1, 0, 1, "2020-01-01T00:00:00Z"),
            ep(2, 1, 1, "2020-01-01T00:00:00Z", hasFile = true),
            ep(3, 1, 3, "2020-01-15T00:00:00Z"),
            ep(4, 1, 2, "2020-01-08T00:00:00Z", monitored = false),
            ep(5, 2, 1, "2025-01-01T00:00:00Z"),
        )
        assertEquals(3, firstMissingAiredEpisode(episodes, now)?.id)
        assertNull(firstMissingAiredEpisode(episodes.filter { it.id == 5 }, now))
    }
}
