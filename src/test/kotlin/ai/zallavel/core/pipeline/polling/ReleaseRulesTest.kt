/*
 * Checks the release-name helpers that StatusPollingService's smart grabs use, called on the type
 * itself with no service instance or stub servers. Each test feeds fixed names and expects a fixed
 * verdict: garbage detection, season-pack detection, title relevance with alternative titles, and
 * resolution extraction and ranking.
 */
package ai.zallavel.core.pipeline.polling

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
        // Each listed name must be flagged, and the name is passed as the assertion message so a
        // failure shows which one.
        for (name in garbage) assertTrue(StatusPollingService.isGarbageReleaseName(name), name)
        assertFalse(StatusPollingService.isGarbageReleaseName("The.Matrix.1999.1080p.BluRay.x264-GRP"))
        // A short name with a separator is still accepted.
        assertFalse(StatusPollingService.isGarbageReleaseName("Short.Name"))
    }

    @Test
    fun seasonPacksAreToldFromEpisodesAndMovies() {
        assertTrue(StatusPollingService.isTVSeasonPackTitle("Show.Name.S01.1080p.WEB-DL"))
        assertTrue(StatusPollingService.isTVSeasonPackTitle("Show Name Season 2 1080p"))
        assertTrue(StatusPollingService.isTVSeasonPackTitle("Show.Name.Complete.Series.720p"))
        // An episode marker such as S01E02 keeps a title from counting as a pack, and a movie name
        // does not count either.
        assertFalse(StatusPollingService.isTVSeasonPackTitle("Show.Name.S01E02.1080p.WEB-DL"))
        assertFalse(StatusPollingService.isTVSeasonPackTitle("Movie.Name.2019.1080p.BluRay"))
    }

    @Test
    fun relevanceNeedsTheTitlesSignificantWords() {
        assertTrue(StatusPollingService.releaseTitleIsRelevant("The.Dark.Knight.2008.1080p", "The Dark Knight"))
        // Sharing only "Dark" with the title is not enough to count as relevant.
        assertFalse(StatusPollingService.releaseTitleIsRelevant("Dark.Waters.2019.1080p", "The Dark Knight"))
        // The third argument supplies alternative titles, so a release matching one of them counts
        // even when it shares nothing with the main title.
        assertTrue(StatusPollingService.releaseTitleIsRelevant("El.Laberinto.del.Fauno.2006", "Pan's Labyrinth", listOf("El laberinto del fauno")))
    }

    @Test
    fun resolutionsRankFromSdToUhd() {
        assertEquals("1080p", StatusPollingService.extractResolution("Bluray-1080p"))
        // "4K" maps to 2160p, and a name with no known resolution gives null.
        assertEquals("2160p", StatusPollingService.extractResolution("WEB 4K"))
        assertNull(StatusPollingService.extractResolution("DVD"))
        // The four ranks must already be in ascending order, and an unknown resolution ranks 0.
        val order = listOf("480p", "720p", "1080p", "2160p").map { StatusPollingService.resolutionOrder(it) }
        assertEquals(order.sorted(), order)
        assertEquals(0, StatusPollingService.resolutionOrder(null))
    }
}
