/*
 * Checks that starting the core sets the folder watcher going only once the signed-in user's plan
 * is paid, and that a movie file in a watch folder is then renamed into the movies target folder.
 * Each test fills the settings store, writes a Matroska file named like a release of the one
 * catalogued movie, starts the core, and polls the library. Small text files written into the
 * inbox raise folder events so the watcher scans again. The second test first checks that nothing
 * moves on the free plan, then sets a paid plan and calls planChanged so the watcher takes in the
 * same file.
 */
package ai.zallavel.core.watcher

import ai.zallavel.core.rename.MatroskaFiles
import ai.zallavel.core.rename.RenameDevice
import ai.zallavel.stubs.BackendStub
import ai.zallavel.stubs.StubPlan
import ai.zallavel.stubs.setPlan
import ai.zallavel.stubs.tmdbCatalogue
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** The start sets the folder watcher going on the watch folders in settings, as the plan allows. */
class WatcherTest {
    private val backend = BackendStub().apply {
        // The stub catalogue gets the single movie that the download's name should resolve to.
        tmdbCatalogue().addMovie(JSONObject().put("id", 603).put("title", "The Matrix").put("release_date", "1999-03-31").put("vote_count", 20000))
    }
    private val device = RenameDevice(backend)
    /**
     * The fields are built again for each test, so every test has its own temp root, backend and
     * device.
     */
    private val root: File = Files.createTempDirectory("watch").toFile()
    private val inbox = File(root, "Downloads").apply { mkdirs() }
    private val movies = File(root, "Library/Movies")

    @AfterTest fun cleanUp() { device.close(); backend.close(); root.deleteRecursively() }

    @Test
    fun `a finished download in a watch folder is renamed into the library on a paid plan`(): Unit = runBlocking {
        val settings = device.core.settingsStore
        // Turned off so the written test file is not judged by its media duration.
        settings.minimumMediaDurationEnabled = false
        settings.moviesTargetFolder = movies.path
        settings.watcherFolders = listOf(inbox.path)
        settings.isWatcherEnabled = true
        settings.autoApplyRenames = true
        // The plan is set for this id; without setPlan the stub backend treats the user as free.
        val user = device.core.auth.ensureSignedIn().userId
        backend.setPlan(user, StubPlan(tier = "personal", source = "subscription"))
        val download = MatroskaFiles.write(File(inbox, "The.Matrix.1999.1080p.BluRay.x264-GRP.mkv"), language = "eng")

        device.core.start()
        // A file must show the same size on two scans: the start's scan sees it first, the scan
        // after the next folder event finds it unchanged.
        var placed: File? = null
        var tick = 0
        while (placed == null && tick++ < 150) {
            // Ticks 5, 30, 55, 80, 105 and 130 write a nudge file, so the watcher gets folder
            // events for its scans.
            if (tick % 25 == 5) File(inbox, "nudge-$tick.txt").writeText("x")
            delay(100)
            // Matched by prefix only, since the rest of the name and any subfolder come from the
            // rename rules.
            placed = movies.walkTopDown().firstOrNull { it.isFile && it.name.startsWith("The Matrix (1999)") }
        }
        assertTrue(placed != null, "nothing reached ${movies.path}: ${inbox.list()?.toList()}")
        // The download must be gone from the inbox, so the file was moved rather than copied.
        assertFalse(download.exists())
    }

    @Test
    fun `on the free plan the watcher leaves the watch folder alone until the plan changes`(): Unit = runBlocking {
        val settings = device.core.settingsStore
        settings.minimumMediaDurationEnabled = false
        settings.moviesTargetFolder = movies.path
        settings.watcherFolders = listOf(inbox.path)
        settings.isWatcherEnabled = true
        settings.autoApplyRenames = true
        val download = MatroskaFiles.write(File(inbox, "The.Matrix.1999.1080p.BluRay.x264-GRP.mkv"), language = "eng")
        device.core.start()
        // Two nudged rounds of 1.8 s each, about 3.6 s in all, give a running watcher time to act
        // before the asserts.
        repeat(2) { round ->
            File(inbox, "nudge-$round.txt").writeText("x")
            delay(1_800)
        }
        assertTrue(download.exists())
        // The movies folder was never created, so nothing was placed there.
        assertFalse(movies.exists())

        // The person upgrades; the host tells the start, and the watcher takes the folder in.
        backend.setPlan(device.core.auth.ensureSignedIn().userId, StubPlan(tier = "personal", source = "subscription"))
        // planChanged tells the already started core that the plan is new, which the loop below
        // waits on.
        device.core.planChanged()
        var tick = 0
        // The same polling as the first test, up to about 15 seconds, ending once the download
        // leaves the inbox.
        while (download.exists() && tick++ < 150) {
            if (tick % 25 == 5) File(inbox, "nudge-late-$tick.txt").writeText("x")
            delay(100)
        }
        assertFalse(download.exists())
        assertTrue(movies.walkTopDown().any { it.isFile && it.name.startsWith("The Matrix (1999)") })
    }
}
