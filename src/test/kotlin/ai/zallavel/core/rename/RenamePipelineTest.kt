/*
 * Runs the rename flow end to end on real files. Each test writes Matroska files into a temporary
 * Downloads folder and runs them through the rename engine or the renamer, whose lookups are
 * answered by the catalogue seeded on BackendStub. It then checks where the files land under a
 * temporary Library folder. Setup order matters: the catalogue is filled when the backend is
 * built, the device is created on that backend, and init signs in and points the settings at the
 * library before any test body runs. Subtitle requests go to a recording seam that returns null,
 * so tests can check the calls without any download.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.settings.DuplicateFileHandlingPolicy
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.stubs.BackendStub
import ai.zallavel.stubs.tmdbCatalogue
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * The renamer through the start: real files in a temporary inbox, matched through the AI renamer job
 * and TMDB stand-ins, moved into a temporary library.
 */
class RenamePipelineTest {
    /**
     * The catalogue holds one movie, one show and one season with a single episode. The expected
     * names in the assertions, such as the episode title in the Severance file name, come from
     * these entries.
     */
    private val backend = BackendStub().apply {
        tmdbCatalogue().addMovie(JSONObject().put("id", 603).put("title", "The Matrix").put("release_date", "1999-03-31").put("vote_count", 20000))
        tmdbCatalogue().addShow(JSONObject().put("id", 95396).put("name", "Severance").put("first_air_date", "2022-02-17").put("vote_count", 3000))
        tmdbCatalogue().addSeason(95396, JSONObject().put("season_number", 2).put("episodes", JSONArray().put(
            JSONObject().put("episode_number", 10).put("season_number", 2).put("name", "Cold Harbor"),
        )))
    }
    /**
     * Each subtitle request is logged as tmdbId, then S and E with unpadded numbers; for example
     * 95396, season 2, episode 10 gives "95396 S2E10".
     */
    private val subtitleCalls = ArrayList<String>()
    private val subtitles = object : SubtitleServiceSeam {
        // Returning null means no subtitle file is ever saved, so only the recorded call shows
        // that a request happened.
        override suspend fun downloadAndSave(tmdbId: Int, season: Int?, episode: Int?, mediaTitle: String?, mediaFileURL: File, language: String): File? {
            subtitleCalls += "$tmdbId S${season}E$episode"
            return null
        }
    }
    private val device = RenameDevice(backend, subtitles)
    private val root: File = Files.createTempDirectory("pipeline").toFile()
    private val inbox = File(root, "Downloads").apply { mkdirs() }
    /**
     * Library is not created here; the movie and series target folders below it are only set as
     * paths in settings.
     */
    private val library = File(root, "Library")
    /**
     * A getter rather than a stored value, so every use reads device.core at that moment.
     */
    private val core get() = device.core

    init {
        // Signing in first means the backend job calls made by the renamer run as a signed-in
        // user.
        runBlocking { core.auth.ensureSignedIn() }
        // The duration check is turned off so the generated files are not rejected for their
        // length.
        core.settingsStore.minimumMediaDurationEnabled = false
        core.settingsStore.moviesTargetFolder = File(library, "Movies").path
        core.settingsStore.seriesTargetFolder = File(library, "Shows").path
        // Preferring English is what makes the German-tagged Severance file a language mismatch in
        // the second test.
        core.settingsStore.preferredAudioLanguage = "en"
    }

    @AfterTest fun cleanUp() { device.close(); backend.close(); root.deleteRecursively() }

    /**
     * The audio track is tagged "eng", which the renamer reports in its normalized form "en".
     */
    private fun matrix() = MatroskaFiles.write(File(inbox, "The.Matrix.1999.1080p.BluRay.x264-GRP.mkv"), language = "eng")
    /**
     * The German "ger" track is reported as "de" and is the source of the language mismatch.
     */
    private fun severance() = MatroskaFiles.write(File(inbox, "Severance.S02E10.1080p.WEB-DL.mkv"), language = "ger")

    @Test
    fun `a batch is matched through the AI job and TMDB, then moved into the library`(): Unit = runBlocking {
        // process returns a flow that toList collects in full; getOrThrow fails the test if any
        // file's result is a failure.
        val items = core.renameEngine.process(listOf(RenamerInputFile(matrix(), inbox), RenamerInputFile(severance(), inbox))).toList()
        val results = items.associate { it.url.name to it.result.getOrThrow() }

        val movie = results.getValue("The.Matrix.1999.1080p.BluRay.x264-GRP.mkv")
        assertEquals(603, movie.chosenMatch.id)
        // A movie's target folder is the title with its year in parentheses, under the Movies
        // folder.
        assertEquals(File(library, "Movies/The Matrix (1999)").path, movie.targetDirectory.path)
        assertTrue(movie.newURL.name.startsWith("The Matrix (1999)") && movie.newURL.name.endsWith(".mkv"), movie.newURL.name)
        assertEquals("GRP", movie.parsedInfo.releaseGroup)
        assertEquals(listOf("en"), movie.audioLanguages)

        val episode = results.getValue("Severance.S02E10.1080p.WEB-DL.mkv")
        assertEquals(95396, episode.chosenMatch.id)
        assertEquals(2 to 10, episode.parsedInfo.season to episode.parsedInfo.episode)
        // An episode's name is the show name, the padded season and episode, and the episode title
        // taken from the seeded season.
        assertEquals("Severance - S02E10 Cold Harbor.mkv", episode.newURL.name)

        // applyRename moves the file. With KEEP_BOTH and no same-title comparison, the only effect
        // checked is the move out of the inbox into the target folder.
        val placed = core.renameEngine.applyRename(movie, DuplicateFileHandlingPolicy.KEEP_BOTH, comparesSameTitle = false)
        assertTrue(placed.exists())
        assertFalse(movie.originalURL.exists())
        assertEquals(movie.targetDirectory.path, placed.parentFile.path)

        // Auto-applied: a title merely containing "ova" stays a movie; two releases sharing a target name are held back.
        backend.tmdbCatalogue().addMovie(JSONObject().put("id", 10384).put("title", "Supernova").put("release_date", "2000-01-14").put("vote_count", 500))
        // With auto-apply on, adding a folder to the renamer moves matched files straight away
        // instead of waiting for a manual apply.
        core.settingsStore.autoApplyRenames = true
        val nova = MatroskaFiles.write(File(inbox, "Supernova.2000.1080p.BluRay.x264-GRP.mkv"), language = "eng")
        // matrix() writes a fresh copy, because the first one was moved above. Both files map to
        // the same "The Matrix (1999)" target, so both must stay in the inbox.
        val twins = listOf(matrix(), MatroskaFiles.write(File(inbox, "The.Matrix.1999.720p.WEB.x264-OTH.mkv"), language = "eng"))
        // add scans the whole inbox, so it also picks up the Severance file, which was processed
        // earlier but never applied.
        val renamer = assertNotNull(core.renamer).apply { add(listOf(inbox)) }
        // single fails the test if the Supernova file matched zero results or more than one.
        val novaResult = renamer.results.value.mapNotNull { it.getOrNull() }.single { it.originalURL == nova }
        assertEquals(10384 to File(library, "Movies/Supernova (2000)").path, novaResult.chosenMatch.id to novaResult.targetDirectory.path)
        assertFalse(nova.exists())
        assertTrue(twins.all { it.exists() })
    }

    @Test
    fun `processing records the rename, remembers it, asks for subtitles and spots the wrong language`(): Unit = runBlocking {
        core.settingsStore.autoDownloadSubtitles = true
        val file = severance()
        // A single input gives a single flow item; single() fails if the engine emits more than
        // one.
        val result = core.renameEngine.process(listOf(RenamerInputFile(file, inbox))).toList().single().result.getOrThrow()

        // A German-only release where English is preferred is a mismatch; with no Sonarr to
        // fetch another copy the file is kept rather than destroyed.
        val mismatch = assertNotNull(core.renameProcessing.checkLanguageMismatch(result))
        assertEquals(listOf("de"), mismatch.detectedLanguages)
        // With no way to fetch another copy, the outcome is Kept and the source file stays where
        // it is.
        val outcome = core.renameProcessing.handleLanguageMismatch(mismatch, result, file)
        assertTrue(outcome is LanguageMismatchOutcome.Kept, "$outcome")
        assertTrue(file.exists())

        // The move, history and statistics; the subtitle download runs in the background.
        val record = core.renameProcessing.applyRename(result, RenameSource.manual)
        assertTrue(record.newURL.exists())
        // One episode applied gives a series count of exactly 1 on this fresh device.
        assertEquals(1, core.renameStatistics.statistics.value.totalSeriesEpisodesRenamed)
        // Polls every 20 ms, at most 100 times (about two seconds), because the subtitle download
        // is started in the background after applyRename returns.
        var waited = 0
        while (subtitleCalls.isEmpty() && waited++ < 100) kotlinx.coroutines.delay(20)
        assertEquals(listOf("95396 S2E10"), subtitleCalls)

        // The placed file and its source count as processed, also for the next start.
        assertTrue(core.renameProcessing.isProcessed(record.newURL))
        assertTrue(core.renameProcessing.isProcessed(file))
        val other = File(inbox, "Other.S01E01.mkv").apply { writeText("x") }
        // markInFlight returns true only the first time; a second call for the same file returns
        // false while the first mark is held.
        assertTrue(core.renameProcessing.markInFlight(other))
        assertFalse(core.renameProcessing.markInFlight(other))
        // Clearing the in-flight mark does not make the file processed, as the next line checks.
        core.renameProcessing.unmark(other)
        assertFalse(core.renameProcessing.isProcessed(other))
        // Flushing writes the dedup cache to disk so that a new service on the same Rename folder
        // can seed from it.
        core.renameProcessing.flushDedupCacheIfDirty()
        // A second RenameProcessingService over the same stores and folder acts as the next start.
        // waitForSeeding must finish before isProcessed can see entries from the earlier run.
        val restarted = RenameProcessingService(core.renameEngine, core.settingsStore, core.renameHistoryStore,
            core.renameStatistics, device.trash, File(device.dataFolder, "Rename"))
        restarted.waitForSeeding()
        assertTrue(restarted.isProcessed(record.newURL))
    }

    @Test
    fun `the renamer imports a folder, applies, undoes and redoes, and acts on rows`(): Unit = runBlocking {
        val renamer = assertNotNull(core.renamer)
        val movie = matrix()
        severance()
        renamer.add(listOf(inbox))
        // Adding the folder yields one before/after row per file, here two, each with the renamed
        // outcome.
        assertEquals(2, renamer.beforeAfter.value.size)
        assertTrue(renamer.beforeAfter.value.all { it.outcome == BeforeAfterOutcome.renamed })

        // Row actions, and a manual search through TMDB.
        val movieRow = renamer.beforeAfter.value.indexOfFirst { it.beforeURL == movie }
        // The copied text is recorded on the device host, where the next line reads it back.
        renamer.copyNewFilename(movieRow)
        assertTrue(device.host.copied.single().startsWith("The Matrix (1999)"))
        assertEquals(603, renamer.searchForManualMatch("Matrix", TMDBMediaKind.MOVIE).single().id)

        // Apply, undo, redo.
        renamer.selectedIndices.value = setOf(0, 1)
        // applySelected acts on the indices set just above, here both rows. Afterwards each row
        // carries an afterURL and the completed state.
        renamer.applySelected()
        val placed = renamer.beforeAfter.value.mapNotNull { it.afterURL }
        assertEquals(2, placed.size)
        assertTrue(placed.all { it.exists() })
        assertTrue(renamer.beforeAfter.value.all { it.state == ProcessingState.completed })
        renamer.revealInFinder(movieRow)
        assertTrue(device.host.revealed.isNotEmpty())

        // Undo moves both files back, redo moves them out again; placed holds the after paths
        // captured before the undo.
        renamer.undoLast()
        assertTrue(movie.exists())
        assertTrue(placed.none { it.exists() })
        renamer.redo()
        assertTrue(placed.all { it.exists() })
        assertFalse(movie.exists())

        // Removing row 0 leaves one row, and no row is then offered for manual matching.
        renamer.removeItem(0)
        assertEquals(1, renamer.beforeAfter.value.size)
        assertNull(renamer.manualMatchableIndex)
    }
}
