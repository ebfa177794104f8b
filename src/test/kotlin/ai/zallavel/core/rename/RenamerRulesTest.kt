/*
 * Checks the renamer's rules. One test covers the AI classification of file names through the
 * backend's job routes. The others cover the ordering of duplicate-file verdicts, a case-only
 * rename on disk and the normalization of language codes. Only the first test uses the device and
 * backend; the rest call DuplicateFileVerdict, FileOps and getNormalizedLanguageCode directly,
 * with dir as a temporary folder for the rename.
 */
package ai.zallavel.core.rename

import ai.zallavel.stubs.BackendStub
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The renamer's AI step through the start and the backend's job routes; rules of the move and languages. */
class RenamerRulesTest {
    private val backend = BackendStub()
    private val device = RenameDevice(backend)
    private val dir: File = Files.createTempDirectory("rules").toFile()

    @AfterTest fun cleanUp() { device.close(); backend.close(); dir.deleteRecursively() }

    @Test
    fun `file names are classified by the AI renamer job`(): Unit = runBlocking {
        // Signing in comes before the classify calls, which go to the backend as jobs.
        device.core.auth.ensureSignedIn()
        val results = device.core.openAI.classifyAndNormalize(
            listOf("Severance.S02E10.1080p.WEB-DL.mkv", "The.Matrix.1999.2160p.BluRay.mkv", "[SubsPlease] Frieren - 12 (1080p).mkv"),
        )
        // Results are keyed by inputFilename, so the test does not rely on them coming back in
        // input order.
        val byName = results.associateBy { it.inputFilename }
        val episode = byName.getValue("Severance.S02E10.1080p.WEB-DL.mkv")
        assertEquals(AICategory.SERIES, episode.category)
        assertEquals("Severance", episode.canonicalTitle)
        assertEquals(2 to 10, episode.season to episode.episodeStart)
        val movie = byName.getValue("The.Matrix.1999.2160p.BluRay.mkv")
        assertEquals(AICategory.MOVIE to "1999", movie.category to movie.year)
        assertEquals("The Matrix", movie.canonicalTitle)
        val anime = byName.getValue("[SubsPlease] Frieren - 12 (1080p).mkv")
        // A bare "- 12" after the title becomes episodeStart 12 in the ANIME_SERIES category.
        assertEquals(AICategory.ANIME_SERIES to 12, anime.category to anime.episodeStart)

        // The legacy parse returns text fields, so the type is "series" and the episode is "3"
        // rather than a number.
        val legacy = device.core.openAI.parseWithRawData("Show.Name.S01E03.mkv").info
        assertEquals("series" to "3", legacy.type to legacy.episode)
        // Submit then poll: each request is a job on the backend.
        assertTrue(backend.requests.count { it.startsWith("POST v1/renamer/openai/chat_async") } >= 2)
        assertTrue(backend.requests.any { it.startsWith("GET v1/renamer/jobs/") })
    }

    @Test
    fun `duplicate policy prefers the wanted audio, then resolution, source and size`() {
        val english = DuplicateFileVerdict.Traits(width = 1920, audioLanguages = listOf("eng"))
        // resolve takes the new name and size, the incumbent name and size, then the new traits
        // and the incumbent traits. Here the German 3840-wide file is new and the English
        // 1920-wide file is the incumbent.
        val german = DuplicateFileVerdict.Traits(width = 3840, audioLanguages = listOf("ger"))
        // The wanted language beats a higher resolution.
        assertEquals(DuplicateFileVerdict.KeepIncumbent,
            DuplicateFileVerdict.resolve("new.mkv", 9, "old.mkv", 5, german, english, requiredAudioLanguage = "en"))
        // With no traits, resolution comes from the name: 2160p replaces 1080p even though the new
        // size is 1 against 9.
        assertEquals(DuplicateFileVerdict.ReplaceIncumbent,
            DuplicateFileVerdict.resolve("A.2160p.mkv", 1, "A.1080p.mkv", 9))
        // At equal resolution, the BluRay source beats HDTV regardless of size.
        assertEquals(DuplicateFileVerdict.ReplaceIncumbent,
            DuplicateFileVerdict.resolve("A.1080p.BluRay.mkv", 1, "A.1080p.HDTV.mkv", 9))
        // Equal quality: the larger file wins, a tie keeps the incumbent, empty files are refused.
        assertEquals(DuplicateFileVerdict.ReplaceIncumbent, DuplicateFileVerdict.resolve("a.mkv", 9, "b.mkv", 5))
        // At equal sizes, 5 and 5, the incumbent is kept.
        assertEquals(DuplicateFileVerdict.KeepIncumbent, DuplicateFileVerdict.resolve("a.mkv", 5, "b.mkv", 5))
        // A zero size on both sides, or a null size, gives Refuse rather than a keep or a replace.
        assertTrue(DuplicateFileVerdict.resolve("a.mkv", 0, "b.mkv", 0) is DuplicateFileVerdict.Refuse)
        assertTrue(DuplicateFileVerdict.resolve("a.mkv", null, "b.mkv", 5) is DuplicateFileVerdict.Refuse)
    }

    @Test
    fun `a case-only rename keeps the file and language codes normalize to two letters`() {
        val from = File(dir, "show - s01e01.mkv").apply { writeText("video") }
        val to = File(dir, "Show - S01E01.mkv")
        // The rename changes only letter case. The checks confirm that the folder ends with one
        // entry under the new name and that its contents are unchanged.
        FileOps.twoStepCaseRename(from, to)
        assertEquals(listOf("Show - S01E01.mkv"), dir.list()!!.toList())
        assertEquals("video", to.readText())

        // Three-letter codes and "nb" map to two letters, surrounding spaces and upper case are
        // handled, an empty code becomes "und", and an unknown code passes through as it is.
        assertEquals(listOf("de", "de", "no", "en", "und", "xyz"),
            listOf("ger", "deu", "nb", " EN ", "", "xyz").map { getNormalizedLanguageCode(it) })
        assertEquals("ja", "jpn".getNormalizedLanguageCode())
    }
}
