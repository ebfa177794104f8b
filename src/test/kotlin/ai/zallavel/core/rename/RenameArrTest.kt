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
            rig.radarrStub.offerRelease(603, "Neo.Chronicles.2160p.UHD-GRP")
            rig.requestedMovie(603, "The Matrix", 1999, monitored = true)
            rig.core.settingsStore.minimumMediaDurationEnabled = false
            rig.core.settingsStore.moviesTargetFolder = File(root, "Movies").path

            // The name says nothing of the movie; only Radarr's grab history ties it to 603.
            val file = silentRelease(File(root, "Neo.Chronicles.2160p.UHD-GRP.mkv"))
            val result = rig.core.renameEngine.process(listOf(RenamerInputFile(file, root))).toList().single().result.getOrThrow()
            assertEquals(603, result.chosenMatch.id)

            // A watcher rename of a file with no audio track trashes it and blocklists the release.
            val record = rig.core.renameProcessing.applyRename(result, RenameSource.watcher)
            withTimeout(10_000) { while ("Neo.Chronicles.2160p.UHD-GRP" !in rig.radarrStub.blocklist) delay(20) }
            assertFalse(record.newURL.exists())
            root.deleteRecursively()
        }
    }

    @Test
    fun `a RAR release in a watch folder has its download removed from Radarr's queue`(): Unit = runBlocking {
        PollingRig().use { rig ->
            val inbox = Files.createTempDirectory("rar-inbox").toFile()
            val release = "The.Matrix.1999.2160p.UHD.BluRay-RARGRP"
            rig.core.settingsStore.watcherFolders = listOf(inbox.path)
            rig.core.settingsStore.isWatcherEnabled = true
            rig.backend.setPlan(rig.core.auth.ensureSignedIn().userId, StubPlan(tier = "personal", source = "subscription"))
            rig.radarrStub.offerRelease(603, release)
            rig.requestedMovie(603, "The Matrix", 1999, monitored = true)
            listOf("rar", "r00").forEach { File(inbox, "$release.$it").writeBytes(ByteArray(64)) }
            rig.started()

            withTimeout(10_000) { while (release !in rig.radarrStub.blocklist) delay(20) }
            assertEquals(0, rig.radarrStub.queue.rows.values.count { it.optString("title") == release })
            inbox.deleteRecursively()
        }
    }
}
