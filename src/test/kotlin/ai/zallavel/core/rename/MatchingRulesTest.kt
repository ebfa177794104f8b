/*
 * Calls the renameEngine's parsing helpers, FilenameTemplateRenderer,
 * AppRenamerEngineStatics.sanitizedForFilename and RenamerCoordinator.detectLanguageMismatch on
 * fixed file names and values, and checks the exact outputs. No file is touched. The device and
 * backend exist only so that renameEngine can be reached through the core.
 */
package ai.zallavel.core.rename

import ai.zallavel.stubs.BackendStub
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the matching and renaming jobs rest on: episode and season parsing, templates, language mismatch. */
class MatchingRulesTest {
    private val backend = BackendStub()
    private val device = RenameDevice(backend)
    /**
     * A getter, so every use reads device.core.renameEngine again.
     */
    private val engine get() = device.core.renameEngine

    @AfterTest fun cleanUp() { device.close(); backend.close() }

    @Test
    fun `episode numbers, ranges, air dates and absolute numbers are read from names`() {
        // S01E01-E03 gives season 1, episode 1 and end episode 3.
        val range = engine.localParseEpisode("Show.S01E01-E03.1080p.mkv")!!
        assertEquals(Triple(1, 1, 3), Triple(range.season, range.episode, range.endEpisode))
        val single = engine.localParseEpisode("Show.Name.S02E10.WEB.mkv")!!
        assertEquals(2 to 10, single.season to single.episode)
        // A dotted date in the name comes back as a dashed air date.
        assertEquals("2024-03-05", engine.localParseEpisode("Daily.Show.2024.03.05.mkv")?.airDate)
        // There is no season marker, so the number after the dash is read as absolute episode 12.
        assertEquals(12, engine.localParseEpisode("[SubsPlease] Frieren - 12 (1080p).mkv")?.absoluteEpisode)

        // Both the numeric ordinal "2nd" and the word "Third" are read. A name with neither gives
        // null.
        assertEquals(2, engine.parseOrdinalSeason("Show 2nd Season - 05.mkv"))
        assertEquals(3, engine.parseOrdinalSeason("Show Third Season - 01.mkv"))
        assertNull(engine.parseOrdinalSeason("Show - 05.mkv"))
        // The Roman numeral III gives season 3. A name with no numeral gives null.
        assertEquals(3, engine.parseRomanNumeralSeason("Overlord III - 05.mkv"))
        assertNull(engine.parseRomanNumeralSeason("The Matrix 1999.mkv"))
        // The group is read from after the last dash, or from a leading bracket as on the next
        // line.
        assertEquals("GRP", engine.extractReleaseGroup("Movie.2019.1080p.BluRay.x264-GRP.mkv"))
        assertEquals("SubsPlease", engine.extractReleaseGroup("[SubsPlease] Frieren - 12 (1080p).mkv"))
        // The short all-capitals title JJK is flagged, and the ordinary word Frieren is not.
        assertTrue(engine.detectPotentialAcronym("JJK", "JJK - 05.mkv", hasEpisode = true))
        assertFalse(engine.detectPotentialAcronym("Frieren", "Frieren - 05.mkv", hasEpisode = true))
    }

    @Test
    fun `templates render episodes, ranges and dates and drop what is missing`() {
        val series = "{Series Title} - S{s}E{e} {Episode Title}"
        // An end episode of 3 renders as E01-03, with both numbers zero-padded.
        assertEquals("Show - S01E01-03 Pilot",
            FilenameTemplateRenderer.render(series, MediaType.series, FilenameTemplateRenderer.Values("Show", season = 1, episode = 1, endEpisode = 3, episodeTitle = "Pilot")))
        // With only an air date, the date takes the place of the SxxExx part, and the missing
        // episode title leaves no trailing text.
        assertEquals("Show - 2024-03-05",
            FilenameTemplateRenderer.render(series, MediaType.series, FilenameTemplateRenderer.Values("Show", airDate = "2024-03-05")))
        // No season: episode 7 is season 1. A title with ":" loses it.
        assertEquals("Show - S01E07 Part 1",
            FilenameTemplateRenderer.render(series, MediaType.series, FilenameTemplateRenderer.Values("Show", episode = 7, episodeTitle = "Part: 1")))
        // With no year, the whole " ({Year})" part is dropped, parentheses and space included.
        assertEquals("Movie", FilenameTemplateRenderer.render("{Title} ({Year})", MediaType.movie, FilenameTemplateRenderer.Values("Movie")))
        // The two slashes become a single dash.
        assertEquals("a-b", AppRenamerEngineStatics.sanitizedForFilename("a//b"))
        // The surrounding spaces, "?", "*" and the trailing dot are all removed, leaving "x".
        assertEquals("x", AppRenamerEngineStatics.sanitizedForFilename(" x?*. "))
    }

    @Test
    fun `a wrong audio language is flagged unless unknown, preferred or an accepted original`() {
        // Fixes the preferred language to "en" for every case below.
        fun mismatch(langs: List<String>, anime: Boolean = false, allowAnime: Boolean = false, original: String? = null) =
            RenamerCoordinator.detectLanguageMismatch(langs, anime, "en", allowAnime, original)
        // Only a known non-preferred track, so a mismatch is flagged.
        assertTrue(mismatch(listOf("jpn")))
        // One preferred track is enough to clear the flag, and "eng" matches the preference "en".
        assertFalse(mismatch(listOf("eng", "jpn")))
        // An "und" track counts as unknown and clears the flag.
        assertFalse(mismatch(listOf("jpn", "und")))
        assertFalse(mismatch(emptyList()))
        // Anime with the original allowed, and a single track matching the original language "ja",
        // is accepted.
        assertFalse(mismatch(listOf("jpn"), anime = true, allowAnime = true, original = "ja"))
        // Two known non-preferred tracks are a mismatch even where the original is accepted.
        assertTrue(mismatch(listOf("jpn", "ger"), anime = true, allowAnime = true, original = "ja"))
    }
}
