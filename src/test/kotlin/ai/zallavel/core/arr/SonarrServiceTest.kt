/*
 * Exercises SonarrService against a Sonarr stub that learns, through knowSeries, which series
 * exist and how many episodes each season holds. offerRelease tells the stub which release its
 * indexers offer for a given episode. Series are added by TMDB id and TVDB id together, and later
 * calls use the series id Sonarr returns. The tests cover adding with or without monitoring,
 * episode monitoring, searches, the queue, history, parsing, and the guards that refuse a
 * mismatched or misconfigured add. They also cover episode blocklisting and anime handling:
 * detection from TMDB facts, dub keywords, preference tags and the dub release profile.
 */
package ai.zallavel.core.arr

import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray

class SonarrServiceTest {

    /** Series library, episodes and their monitoring, searches, queue, history and parse. */
    @Test
    fun `series and episodes round trip`() = runBlocking<Unit> {
        SonarrRig().use { rig ->
            val s = rig.service
            val c = rig.connection
            // Seasons 1 and 2 hold 3 and 2 episodes, so the series totals 5.
            rig.stub.knowSeries(tvdbId = 81189, tmdbId = 1396, title = "Breaking Bad", year = 2008, seasons = mapOf(1 to 3, 2 to 2))
            rig.stub.offerRelease(81189, 1, 2, "Breaking.Bad.S01E02.1080p.WEB-DL-GRP")
            val start = Instant.now().minusSeconds(5)

            assertEquals(81189, s.lookupTvdbId(1396, c))
            // monitorNone = true adds the series with no episode monitored, so the offered S01E02
            // release is not grabbed.
            val id = s.addSeries(1396, 81189, c, isAnime = false, expectedTitle = "Breaking Bad", monitorNone = true)!!
            assertEquals(id, s.findSeriesId(1396, c))
            assertEquals("Breaking Bad", s.fetchAllSeries(c).single().title)
            assertEquals(5, s.fetchSeriesStatus(81189, c)!!.totalEpisodeCount)
            // Added monitoring nothing: no episode is monitored and nothing was grabbed.
            assertTrue(s.fetchEpisodes(id, c).none { it.monitored == true })
            assertTrue(s.fetchQueue(c).isEmpty())

            // Remonitoring all five episodes and then unmonitoring season 2 episode 1 leaves 4
            // monitored. unmonitorEpisode takes the season first, then the episode.
            s.remonitorAllEpisodes(id, c)
            s.unmonitorEpisode(id, 2, 1, c)
            assertEquals(4, s.fetchEpisodes(id, c).count { it.monitored == true })

            // An existing episode yields true and its release lands in the queue. S09E09 does not
            // exist and yields false rather than throwing.
            assertTrue(s.triggerEpisodeSearch(id, 1, 2, c))
            assertFalse(s.triggerEpisodeSearch(id, 9, 9, c))
            val row = s.fetchQueueSnapshot(c).items.single()
            assertEquals("S01E02", row.episodeTag)
            // hasGrab looks for a grab of that episode id since start.
            assertTrue(s.hasGrab(id, row.episodeId!!, start, c))
            assertEquals("grabbed", s.fetchHistory(c, start).single().eventType)

            // Parsing the file name resolves it to the added series, with episode number 2.
            val parsed = s.parseTitle("Breaking.Bad.S01E02.1080p.WEB-DL-GRP.mkv", c)!!
            assertEquals(id, parsed.seriesId)
            assertEquals(listOf(2), parsed.episodeNumbers)
            assertEquals(2, s.findEpisodeInHistory("Breaking.Bad.S01E02.1080p.WEB-DL-GRP.mkv", id, c)!!.episodeNumber)

            // seriesState reports GONE after deletion rather than failing.
            assertEquals(SonarrService.SeriesState.PRESENT, s.seriesState(id, c))
            s.deleteSeries(id, c)
            assertEquals(SonarrService.SeriesState.GONE, s.seriesState(id, c))
        }
    }

    @Test
    fun `a lookup naming another show is refused, not added`() = runBlocking<Unit> {
        // The stub knows this TMDB id only as The Office (US). Asking for another title through
        // expectedTitle must throw TitleMismatch and leave the stub's series table empty.
        SonarrRig().use { rig ->
            rig.stub.knowSeries(tvdbId = 1, tmdbId = 2, title = "The Office (US)", year = 2005, seasons = mapOf(1 to 1))
            assertFailsWith<IntegrationError.TitleMismatch> {
                rig.service.addSeries(2, 1, rig.connection, isAnime = false, expectedTitle = "Parks and Recreation")
            }
            assertTrue(rig.stub.series.rows.isEmpty())
            // A missing profile or root stops the add before any request.
            assertFailsWith<IntegrationError.MissingConfiguration> {
                rig.service.addSeries(2, 1, rig.connection.copy(defaultRootPath = null), isAnime = false)
            }
        }
    }

    @Test
    fun `blocklist and search an episode replaces its release`() = runBlocking<Unit> {
        SonarrRig().use { rig ->
            val s = rig.service
            rig.stub.knowSeries(tvdbId = 5, tmdbId = 6, title = "Dark", year = 2017, seasons = mapOf(1 to 2))
            rig.stub.offerRelease(5, 1, 1, "Dark.S01E01.German.1080p-WRONG")
            rig.stub.offerRelease(5, 1, 1, "Dark.S01E01.English.1080p-RIGHT")
            // Added without monitorNone, the series is monitored, so the first offer, WRONG, is
            // grabbed at once.
            val id = s.addSeries(6, 5, rig.connection, isAnime = false)!!
            assertEquals("Dark.S01E01.German.1080p-WRONG", s.fetchQueue(rig.connection).single().title)

            // blocklistAndSearchEpisode blocklists the queued title and searches again, so the
            // second offer takes its place in the queue.
            assertTrue(s.blocklistAndSearchEpisode(id, 1, 1, rig.connection))
            assertTrue("Dark.S01E01.German.1080p-WRONG" in rig.stub.blocklist)
            assertEquals("Dark.S01E01.English.1080p-RIGHT", s.fetchQueue(rig.connection).single().title)
        }
    }

    @Test
    fun `anime detection, dub keywords, preference tags and the dub release profile`() = runBlocking<Unit> {
        // facts builds a lookup that ignores its Int and String arguments and returns a fixed
        // anime flag, country and genre.
        val facts = { anime: Boolean, country: String, genre: String ->
            { _: Int, _: String -> SonarrService.TvAnimeFacts("Show", listOf(country), listOf(genre), anime) }
        }
        // detectAnime is true when the facts flag anime, or for Japanese animation. US animation
        // alone is not anime, and a lookup that throws gives false instead of propagating.
        assertTrue(SonarrService.detectAnime(1, facts(true, "US", "Drama")))
        assertTrue(SonarrService.detectAnime(1, facts(false, "JP", "Animation")))
        assertFalse(SonarrService.detectAnime(1, facts(false, "US", "Animation")))
        assertFalse(SonarrService.detectAnime(1) { _, _ -> error("TMDB down") })
        // Dub keywords are chosen by language code, and both "EN" and "en" lead to English dub
        // matching.
        assertTrue("english dub" in SonarrService.dubIndicators("EN"))
        assertTrue(DubReleaseTitle.isDubbed("Show S01E01 English Dub 1080p", "en"))

        SonarrRig().use { rig ->
            rig.stub.knowSeries(tvdbId = 7, tmdbId = 8, title = "Frieren", year = 2023, seasons = mapOf(1 to 1))
            rig.stub.knowSeries(tvdbId = 9, tmdbId = 10, title = "Severance", year = 2022, seasons = mapOf(1 to 1))
            val anime = rig.service.addSeries(8, 7, rig.connection, isAnime = true, animePreference = "subbed", monitorNone = true)!!
            val other = rig.service.addSeries(10, 9, rig.connection, isAnime = false, monitorNone = true)!!

            // Only the series added as anime gets the dubbed tag, which is created in the stub on
            // demand. The other series keeps an empty tag list.
            rig.service.tagAllAnimeSeriesForPreference(rig.connection, "dubbed")
            val dubbedTag = rig.stub.tags.rows.values.single { it.getString("label") == "dubbed" }.getInt("id")
            assertEquals(listOf(dubbedTag), rig.stub.series[anime]!!.optJSONArray("tags").toIntList())
            assertTrue(rig.stub.series[other]!!.optJSONArray("tags").toIntList().isEmpty())

            // The repeat call with the same preference and language posts nothing, so the profile
            // is created once and enabled. Switching to subbed keeps the profile but disables it.
            rig.service.syncAnimeReleaseProfileIfStale(rig.connection, "dubbed", "en")
            rig.service.syncAnimeReleaseProfileIfStale(rig.connection, "dubbed", "en")
            val profile = rig.stub.releaseProfiles.rows.values.single()
            assertTrue(profile.getBoolean("enabled"))
            assertTrue("english dub" in profile.getJSONArray("required").toString())
            assertEquals(1, rig.stub.requests.count { it.startsWith("POST /api/v3/releaseprofile") })
            rig.service.syncAnimeReleaseProfileIfStale(rig.connection, "subbed", "en")
            assertFalse(rig.stub.releaseProfiles.rows.values.single().getBoolean("enabled"))
        }
    }

    /**
     * A missing tags array reads as an empty list.
     */
    private fun JSONArray?.toIntList(): List<Int> = if (this == null) emptyList() else (0 until length()).map { getInt(it) }
}
