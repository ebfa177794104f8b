/*
 * Covers library health from the folders up to the start's card. The scan flags raw release names
 * and duplicates in temp folders, the audit counts arr movies kept under roots other than the
 * movie target, and the card lists drift and outside films, then drops the drift row after the
 * safe fix. Each test builds its own folders or stub and removes them in finally or use.
 */
package ai.zallavel.core.arr

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class LibraryHealthScanTest {

    /** Raw release names and duplicates found in the library folders. */
    @Test
    fun `scan finds raw names and duplicates`() {
        val top = Files.createTempDirectory("library").toFile()
        try {
            // Creates the parent folders and writes one character, enough for the scan to see a
            // file.
            fun file(path: String) = File(top, path).apply { parentFile.mkdirs(); writeText("x") }
            val raw = file("tv/Dark/Season 1/Dark.S01E01.1080p.WEB-DL.x264-GRP.mkv")
            file("tv/Dark/Season 1/Dark - S01E02 - Lies.mkv")
            file("anime/Dark/Dark - S01E02 - Lies.mkv")
            // A raw-looking name, but under the root whose template writes tags, so it must not be
            // reported.
            file("tagged/Kept/Kept.S01E01.1080p.WEB-DL-GRP.mkv")
            file("movies/Heat (1995)/Heat (1995).mkv")
            // The same title and year as the Heat file, in the other movie root and with an extra
            // word.
            file("movies2/Heat (1995) Remaster/Heat (1995) Remaster.mkv")
            file("movies/Alien (1979)/Alien (1979).mkv")
            // Under a hidden folder; the exact rawNames list below shows it is not reported.
            file("tv/.hidden/Show.S01E01.720p.HDTV.mkv")

            // LibraryRules.shared can be null, and assertNotNull fails the test in that case
            // instead of scanning without rules.
            val rules = assertNotNull(LibraryRules.shared, "the bundled release-marker rules load")
            val result = LibraryHealthScan(rules).run(
                seriesRoots = listOf(
                    LibraryHealthScan.SeriesRoot(File(top, "tv"), templateWritesTags = false),
                    LibraryHealthScan.SeriesRoot(File(top, "anime"), templateWritesTags = false),
                    // This root's template writes release tags itself, so its names are not raw.
                    LibraryHealthScan.SeriesRoot(File(top, "tagged"), templateWritesTags = true),
                ),
                movieRoots = listOf(File(top, "movies"), File(top, "movies2")),
            )
            assertEquals(listOf(raw.path), result.rawNames)
            // The same episode under the tv and anime roots gives one cross-root duplicate,
            // labelled "Dark S01E02".
            assertEquals(listOf("Dark S01E02"), result.crossRootDuplicates.map { it.label })
            // Alien appears once, so the only movie duplicate is the Heat pair across both roots.
            assertEquals(1, result.movieDuplicates.size)
            assertTrue(result.movieDuplicates.single().files.all { "Heat (1995)" in it })
        } finally {
            top.deleteRecursively()
        }
    }

    /** The audit counts Radarr movies kept outside the app's movie folders. */
    @Test
    fun `audit finds movies outside the library`() = runBlocking<Unit> {
        RadarrRig().use { rig ->
            rig.stub.addRootFolder("/other")
            rig.stub.knowMovie(1, "Outside", 2001)
            // The copy changes only the default root, so this movie is added under /other while
            // the next one goes to /movies.
            rig.service.addMovie(1, rig.connection.copy(defaultRootPath = "/other"), monitored = false)
            rig.core.settingsStore.moviesTargetFolder = "/movies"
            rig.add(2, "Inside", 2002)

            val audit = ArrLibraryAudit(rig.core.settingsStore, LibraryRules.shared)
            val finding = audit.auditMovies(HttpArrAPI(ArrKind.radarr, rig.stub.url, rig.stub.apiKey))
            // One of the two movies is outside /movies, and /other is the only root listed.
            assertEquals(1, finding.outsideLibrary)
            assertEquals(2, finding.total)
            assertEquals(listOf("/other"), finding.roots)
        }
    }

    /** Through the start: the health card shows Radarr's drift and outside films, and a safe fix re-applies the settings. */
    @Test
    fun `the start's library health card finds drift and fixes it`() = runBlocking<Unit> {
        RadarrRig().use { rig ->
            val core = rig.core
            // The card reads the connection from settings, so it is stored there as JSON.
            core.settingsStore.radarrConnectionJson = rig.connection.toJson().toString()
            // The target differs from /movies, where rig.add places the movie, so that film counts
            // as outside the library.
            core.settingsStore.moviesTargetFolder = "/library/movies"
            rig.add(5, "Elsewhere", 2005)

            core.libraryHealth.runCycle(forceAll = true)
            val state = core.libraryHealth.state.value
            assertTrue(state.isVisible)
            // The raw and dup rows are filtered out; what remains must be exactly these two ids,
            // in this order.
            assertEquals(listOf("drift.radarr", "movies.outside"), state.rows.map { it.id }.filter { !it.startsWith("raw.") && !it.startsWith("dup.") })

            core.libraryHealth.fixAllSafe()
            // The expected formats are rebuilt from the current settings, so the check follows
            // whatever templates the store holds.
            val wanted = ArrNamingScheme.formats(
                core.settingsStore.movieFilenameTemplate, core.settingsStore.seriesFilenameTemplate,
                core.settingsStore.animeFilenameTemplate, core.settingsStore.customFilenameTokens.map { it.text },
            )
            assertEquals(wanted.movie, rig.stub.config["naming"]!!.getString("standardMovieFormat"))
            core.libraryHealth.runCycle(forceAll = true)
            // A fresh cycle after the fix no longer reports Radarr drift.
            assertTrue(core.libraryHealth.state.value.rows.none { it.id == "drift.radarr" })
        }
    }
}
