/*
 * Tests the subtitle retry queue. A fake subtitle service records each file it is asked about and
 * saves a .srt only for paths in available. Two tests drive the queue through RenameDevice: one
 * across a restart that shares a data folder, and one through a sweep of a watchlist series. A
 * third test checks the pure rules on SubtitleRetry and SeasonPackService with fixed instants.
 */
package ai.zallavel.core.subtitles

import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.RenameDevice
import ai.zallavel.core.rename.SubtitleServiceSeam
import ai.zallavel.stubs.BackendStub
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The subtitle retry queue joined to the start, and the rules it applies. */
class SubtitleRetryTest {
    private val backend = BackendStub()
    private val library: File = Files.createTempDirectory("library").toFile()
    /**
     * Holds the names of the media files the service was asked for, in call order; tests compare
     * it to see which entries a sweep tried.
     */
    private val calls = ArrayList<String>()

    /** The host's subtitle service: finds a subtitle only once [available] holds the path. */
    private val available = HashSet<String>()
    private val service = object : SubtitleServiceSeam {
        override suspend fun downloadAndSave(tmdbId: Int, season: Int?, episode: Int?, mediaTitle: String?, mediaFileURL: File, language: String): File? {
            calls += mediaFileURL.name
            // Returns null, a miss, unless the test has added this path.
            if (mediaFileURL.path !in available) return null
            // The sidecar is named from the video's stem plus the language, so "Show - S01E04.mkv"
            // with "en" gives "Show - S01E04.en.srt" beside the video.
            return File(mediaFileURL.parentFile, SubtitleRetry.videoStem(mediaFileURL.name) + ".$language.srt").apply { writeText("1\n") }
        }
    }

    /**
     * Each test gets its own backend stub and library folder, so both are closed and deleted after
     * every test.
     */
    @AfterTest fun cleanUp() { backend.close(); library.deleteRecursively() }

    @Test
    fun `a missed subtitle is retried by the sweep, kept on disk, and dropped once saved`(): Unit = runBlocking {
        val episode = File(library, "Show - S01E02.mkv").apply { writeText("video") }
        // This file is never written, so the path does not exist when the sweep runs.
        val gone = File(library, "Show - S01E03.mkv")
        // Both RenameDevice instances below use this one folder, so the second reads back the
        // queue the first saved; it is deleted by hand at the end.
        val dataFolder = Files.createTempDirectory("rename-data").toFile()
        RenameDevice(backend, service, dataFolder).use { device ->
            val queue = assertNotNull(device.core.subtitleRetry)
            queue.recordMiss(episode.path, 42, 1, 2, "Show", "en")
            queue.recordMiss(gone.path, 42, 1, 3, "Show", "en")
            queue.run()
            // The missing file is dropped without asking; the other was tried and waits.
            assertEquals(listOf(episode.name), calls)
            assertEquals(listOf(episode.path), queue.pending.map { it.path })
        }
        // A new start reads the queue back from the data folder. The waiting entry was tried a
        // moment ago, so the sweep leaves it; a new miss is tried at once and dropped once saved.
        val next = File(library, "Show - S01E04.mkv").apply { writeText("video") }
        // Only this file becomes findable; episode still misses, so it stays queued.
        available += next.path
        RenameDevice(backend, service, dataFolder).use { device ->
            val queue = assertNotNull(device.core.subtitleRetry)
            assertEquals(listOf(episode.path), queue.pending.map { it.path })
            queue.recordMiss(next.path, 42, 1, 4, "Show", "en")
            queue.run()
            // calls accumulates across both devices: episode was tried only by the first sweep,
            // and next is tried now.
            assertEquals(listOf(episode.name, next.name), calls)
            assertTrue(File(library, "Show - S01E04.en.srt").exists())
            assertEquals(listOf(episode.path), queue.pending.map { it.path })
        }
        dataFolder.deleteRecursively()
    }

    @Test
    fun `a recent episode of a watchlist series without a subtitle is queued by the first sweep`(): Unit = runBlocking {
        // Laid out as series/season folders under the folder set as seriesTargetFolder below, with
        // no subtitle beside it.
        val episode = File(library, "Severance/Season 01/Severance - S01E01.mkv").apply { parentFile.mkdirs(); writeText("video") }
        RenameDevice(backend, service).use { device ->
            device.core.settingsStore.autoDownloadSubtitles = true
            device.core.settingsStore.seriesTargetFolder = library.path
            device.core.start()
            // The watchlist is filled after start, so it is the explicit run below that finds the
            // episode and queues it under the watchlist item's tmdbId.
            device.core.watchlist.items = listOf(WatchlistItem(tmdbId = 95396, title = "Severance", mediaType = MediaType.series))
            val queue = assertNotNull(device.core.subtitleRetry)
            queue.run()
            assertEquals(listOf(episode.path to 95396), queue.pending.map { it.path to it.tmdbId })
        }
    }

    @Test
    fun `retry rules - due, kept first miss, age limit, sidecars and pack names`() {
        val t0 = Instant.parse("2026-01-01T00:00:00Z")
        val fresh = PendingSubtitle("/a.mkv", 1, 1, 1, "A", "en", t0, t0)
        val tried = fresh.copy(path = "/b.mkv", lastTried = t0.plus(Duration.ofHours(1)))
        // At t0+2h only /a.mkv is due, since it was last tried two hours before; /b.mkv was tried
        // one hour before and waits. By t0+8h both are due.
        assertEquals(listOf("/a.mkv"), SubtitleRetry.due(listOf(fresh, tried), t0.plus(Duration.ofHours(2))).map { it.path })
        assertEquals(2, SubtitleRetry.due(listOf(fresh, tried), t0.plus(Duration.ofHours(8))).size)
        // Missing again keeps the first miss, so the age limit still counts from it.
        val again = SubtitleRetry.adding(fresh.copy(firstMissed = t0.plus(Duration.ofDays(3)), lastTried = t0.plus(Duration.ofDays(3))), listOf(fresh))
        assertEquals(t0, again.single().firstMissed)
        // Fifteen days after the kept first miss is past the age limit, so pruning empties the
        // list; counted from day 3 it would have been only twelve days.
        assertTrue(SubtitleRetry.pruned(again, t0.plus(Duration.ofDays(15))).isEmpty())

        val video = File("/lib/Show - S01E02.mkv")
        // A forced subtitle with the same stem counts as a sidecar. Another episode's subtitle
        // does not, and neither does a non-subtitle file with the same stem.
        assertTrue(SubtitleRetry.hasSidecar(video, listOf("Show - S01E02.mkv", "Show - S01E02.en.forced.srt")))
        assertFalse(SubtitleRetry.hasSidecar(video, listOf("Show - S01E03.en.srt", "Show - S01E02.nfo")))
        // The language is the part after the stem, ignoring a trailing .forced; a plain stem.srt
        // has none.
        assertEquals("de", SubtitleRetry.subtitleLanguage("Show - S01E02.de.forced.srt"))
        assertNull(SubtitleRetry.subtitleLanguage("Show - S01E02.srt"))
        // A subtitle in the season folder maps back to its video's stem; one inside a Subs folder
        // gives null.
        assertEquals("Show - S01E02", SubtitleRetry.misplacedSidecarVideoStem("Show/Season 01/Show - S01E02.en.srt"))
        assertNull(SubtitleRetry.misplacedSidecarVideoStem("Show/Subs/Show - S01E02.en.srt"))
        // Title comparison ignores case, dots and parentheses.
        assertEquals(SubtitleRetry.normalized("The Office (US)"), SubtitleRetry.normalized("the.office.us"))

        // A year after the title is dropped, and NxM notation is read as well as SxxEyy. A title
        // made only of digits is kept, and a name with no episode marker gives null.
        assertEquals(SeasonPackService.PackName("The Office", 2, 5), SeasonPackService.parsePackName("The.Office.2005.S02E05.1080p.WEB.mkv"))
        assertEquals(SeasonPackService.PackName("Show Name", 1, 12), SeasonPackService.parsePackName("Show Name - 1x12 - Title.mkv"))
        assertEquals(SeasonPackService.PackName("1923", 1, 1), SeasonPackService.parsePackName("1923.S01E01.mkv"))
        assertNull(SeasonPackService.parsePackName("Movie.2019.1080p.mkv"))
    }
}
