/*
 * Each test opens a PollingRig, which use closes afterwards. It adds TMDB entries to the backend
 * and sets the settings the flow needs. It then drives renameEngine.process and
 * renameProcessing.applyRename, or lets the watcher and the library health cycle act. Stub state
 * is polled inside withTimeout until the expected effect shows up. The four flows are: a match
 * from Radarr's grab history with a silent file sent back, the placed-file ledger entry, a
 * Sonarr-imported episode renamed and rescanned, and a RAR release removed from Radarr's queue.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.pipeline.polling.PollingRig
import ai.zallavel.stubs.StubPlan
import ai.zallavel.stubs.setPlan
import ai.zallavel.stubs.tmdbCatalogue
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/** Matching from Radarr's history, the audio check and the RAR skip, with Radarr joined to the renamer and the watcher through the start. */
class RenameArrTest {
    /** A Matroska file holding a video track and no audio track. */
    private fun silentRelease(file: File): File = with(MatroskaFiles) {
        // The same track entry MatroskaFiles.tracks writes for video. No audio entry follows, and
        // the file has no cluster.
        val video = el(0xAE, uint(0xD7, 1), uint(0x83, 1), str(0x86, "V_MPEG4/ISO/AVC"), el(0xE0, uint(0xB0, 1920)))
        file.writeBytes(header() + el(0x18538067, info(1_800_000.0), el(0x1654AE6B, video)))
        file
    }

    @Test
    fun `a grabbed release is matched from Radarr's history, and a copy without audio is sent back`(): Unit = runBlocking {
        PollingRig().use { rig ->
            val root = Files.createTempDirectory("rename-arr").toFile()
            rig.backend.tmdbCatalogue().addMovie(JSONObject().put("id", 603).put("title", "The Matrix").put("release_date", "1999-03-31"))
            rig.started()
            // This release title is what must later show up in Radarr's blocklist.
            rig.radarrStub.offerRelease(603, "Neo.Chronicles.2160p.UHD-GRP")
            rig.requestedMovie(603, "The Matrix", 1999, monitored = true)
            // Turned off so the file's 30-minute duration plays no part in the outcome.
            rig.core.settingsStore.minimumMediaDurationEnabled = false
            rig.core.settingsStore.moviesTargetFolder = File(root, "Movies").path

            // The name says nothing of the movie; only Radarr's grab history ties it to 603.
            val file = silentRelease(File(root, "Neo.Chronicles.2160p.UHD-GRP.mkv"))
            // One input gives exactly one flow element, and getOrThrow rethrows any processing
            // error.
            val result = rig.core.renameEngine.process(listOf(RenamerInputFile(file, root))).toList().single().result.getOrThrow()
            assertEquals(603, result.chosenMatch.id)

            // A watcher rename of a file with no audio track trashes it and blocklists the release.
            val record = rig.core.renameProcessing.applyRename(result, RenameSource.watcher)
            // Polls every 20 ms, for at most 10 seconds, until the release is blocklisted.
            withTimeout(10_000) { while ("Neo.Chronicles.2160p.UHD-GRP" !in rig.radarrStub.blocklist) delay(20) }
            // The file was trashed, so nothing is left at its new path.
            assertFalse(record.newURL.exists())
            root.deleteRecursively()
        }
    }

    @Test
    fun `a watcher rename for a requested movie is linked to its item and waits in the placed-file ledger`(): Unit = runBlocking {
        PollingRig().use { rig ->
            val root = Files.createTempDirectory("rename-ledger").toFile()
            rig.backend.tmdbCatalogue().addMovie(JSONObject().put("id", 603).put("title", "The Matrix").put("release_date", "1999-03-31"))
            rig.started()
            val item = rig.requestedMovie(603, "The Matrix", 1999)
            rig.core.settingsStore.minimumMediaDurationEnabled = false
            // The file below is written with "eng", which matches this preference, so the audio
            // check passes.
            rig.core.settingsStore.preferredAudioLanguage = "en"
            rig.core.settingsStore.moviesTargetFolder = File(root, "Movies").path
            val file = MatroskaFiles.write(File(root, "The.Matrix.1999.1080p.BluRay.x264-GRP.mkv"), language = "eng")
            val result = rig.core.renameEngine.process(listOf(RenamerInputFile(file, root))).toList().single().result.getOrThrow()
            val record = rig.core.renameProcessing.applyRename(result, RenameSource.watcher)
            // The ledger fills asynchronously after applyRename returns.
            withTimeout(10_000) { while (rig.core.placedFileLedger.pending.isEmpty()) delay(20) }
            // Exactly one pending entry, pairing the requested item's id with the renamed file's
            // path.
            assertEquals(listOf(item.id to record.newURL.path), rig.core.placedFileLedger.pending.map { it.itemId to it.path })
            root.deleteRecursively()
        }
    }

    @Test
    fun `an episode Sonarr imported is renamed inside the series folder Sonarr tracks, and Sonarr rescans it`(): Unit = runBlocking {
        PollingRig().use { rig ->
            val shows = Files.createTempDirectory("rename-sonarr").toFile()
            rig.backend.tmdbCatalogue().addShow(JSONObject().put("id", 1396).put("name", "Breaking Bad").put("first_air_date", "2008-01-20"))
            // The root folder is the temporary folder, so Sonarr places the series folder inside
            // it, as the check further down confirms.
            rig.sonarrStub.addRootFolder(shows.path)
            rig.sonarrStub.knowSeries(81189, 1396, "Breaking Bad", 2008, mapOf(1 to 1))
            rig.sonarrStub.offerRelease(81189, 1, 1, "Breaking.Bad.S01E01.1080p.WEB-DL-GRP")
            rig.core.settingsStore.minimumMediaDurationEnabled = false
            rig.core.settingsStore.seriesTargetFolder = shows.path
            rig.core.settingsStore.autoMoveSeries = true
            // Started only after the stubs and settings are ready, and before waiting on the
            // health state.
            rig.started()
            // The library health cycle has run once, so the reconciler watches imports from here on.
            withTimeout(10_000) { while (!rig.core.libraryHealth.state.value.isVisible) delay(20) }

            // addSeries returns null on failure, and !! turns that into a test failure.
            val sonarrId = rig.polling.sonarrService.addSeries(1396, 81189, rig.sonarr, isAnime = false)!!
            val seriesFolder = File(rig.sonarrStub.series[sonarrId]!!.getString("path"))
            assertEquals(File(shows, "Breaking Bad").path, seriesFolder.path)
            rig.polling.sonarrService.triggerEpisodeSearch(sonarrId, 1, 1, rig.sonarr)
            val raw = MatroskaFiles.write(File(seriesFolder, "Season 1/Breaking.Bad.S01E01.1080p.WEB-DL-GRP.mkv").apply { parentFile.mkdirs() }, language = "eng")
            // single() expects exactly the one queue row the search just created. The import
            // places the raw file under Season 1.
            rig.sonarrStub.importDownload(rig.sonarrStub.queue.rows.keys.single(), raw.path)

            // A health cycle is forced every 50 ms until the raw file has been renamed away, for
            // at most 20 seconds.
            withTimeout(20_000) { while (raw.exists()) { rig.core.libraryHealth.runCycle(forceAll = true); delay(50) } }
            val placed = shows.walk().single { it.isFile && it.name.startsWith("Breaking Bad") }
            // The raw file sat in Season 1, but the renamed file is found directly in the series
            // folder.
            assertEquals(seriesFolder.path, placed.parentFile.path)
            // Sonarr's rescan finds the renamed file as the episode's file.
            val sonarrFile = { rig.sonarrStub.episodeFiles.rows.values.singleOrNull()?.optString("path") }
            withTimeout(5_000) { while (sonarrFile() != placed.path) delay(20) }
            shows.deleteRecursively()
        }
    }

    @Test
    fun `a RAR release in a watch folder has its download removed from Radarr's queue`(): Unit = runBlocking {
        PollingRig().use { rig ->
            val inbox = Files.createTempDirectory("rar-inbox").toFile()
            val release = "The.Matrix.1999.2160p.UHD.BluRay-RARGRP"
            rig.core.settingsStore.watcherFolders = listOf(inbox.path)
            rig.core.settingsStore.isWatcherEnabled = true
            // The plan is set for the user id that sign-in returns, before the rig starts.
            rig.backend.setPlan(rig.core.auth.ensureSignedIn().userId, StubPlan(tier = "personal", source = "subscription"))
            rig.radarrStub.offerRelease(603, release)
            rig.requestedMovie(603, "The Matrix", 1999, monitored = true)
            // Two 64-byte files named after the release, with .rar and .r00 extensions. They are
            // written before started(), so the watcher finds them.
            listOf("rar", "r00").forEach { File(inbox, "$release.$it").writeBytes(ByteArray(64)) }
            rig.started()

            withTimeout(10_000) { while (release !in rig.radarrStub.blocklist) delay(20) }
            // No queue row with the release title is left.
            assertEquals(0, rig.radarrStub.queue.rows.values.count { it.optString("title") == release })
            inbox.deleteRecursively()
        }
    }
}
