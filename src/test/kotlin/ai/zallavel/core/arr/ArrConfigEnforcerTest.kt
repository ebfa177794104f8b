/*
 * Checks the naming guard against an arr stub. A dry run reports drift and writes nothing; a real
 * run writes the wanted movie format and leaves a backup file; a value changed back afterwards is
 * only reported until the write interval has passed. Time is passed in as now, so the 23-hour and
 * 24-hour runs test both sides of the interval without waiting.
 */
package ai.zallavel.core.arr

import ai.zallavel.core.startup.MemoryKeyValueStore
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ArrConfigEnforcerTest {
    /**
     * The wanted formats; only formats.movie is compared, against the stub's
     * naming.standardMovieFormat.
     */
    private val formats = ArrNamingScheme.formats(
        movieTemplate = "{Title} ({Year}) {TMDB ID}",
        seriesTemplate = "{Series Title} - S{s}E{e} {Episode Title}",
        animeTemplate = "{Series Title} - S{s}E{e} - {Episode Title}",
        customTokens = emptyList(),
    )

    /** Drift is reported, written once with a backup, and a setting changed back is rewritten once per interval. */
    @Test
    fun `naming guard writes once per interval`() = runBlocking<Unit> {
        RadarrRig().use { rig ->
            val folder = Files.createTempDirectory("enforcer").toFile()
            try {
                // A fresh in-memory store means no earlier write time exists, so the first real
                // run is free to write.
                val enforcer = ArrConfigEnforcer(MemoryKeyValueStore(), folder)
                val api = HttpArrAPI(ArrKind.radarr, rig.stub.url, rig.stub.apiKey)
                val t0 = Instant.parse("2026-03-03T10:00:00Z")

                val preview = enforcer.run(api, "radarr-1", formats, watcherFiles = false, dryRun = true, now = t0)
                assertNull(preview.error)
                assertTrue(preview.drift.any { it.key == "standardMovieFormat" })
                assertTrue(preview.changes.isEmpty())
                // The dry run found drift yet left the stub's starting format in place.
                assertEquals("{Movie Title} ({Release Year})", rig.stub.config["naming"]!!.getString("standardMovieFormat"))

                val applied = enforcer.run(api, "radarr-1", formats, watcherFiles = false, dryRun = false, now = t0)
                assertNull(applied.error)
                assertEquals(formats.movie, rig.stub.config["naming"]!!.getString("standardMovieFormat"))
                assertTrue(enforcer.backupFile(ArrKind.radarr, "radarr-1").exists())

                // Someone sets it back; within the interval the guard reports but does not fight.
                rig.stub.config["naming"]!!.put("standardMovieFormat", "{Movie Title}")
                // At 23 hours the drift row carries heldBack, and the stub keeps the value that
                // was set back.
                val held = enforcer.run(api, "radarr-1", formats, false, dryRun = false, now = t0.plus(Duration.ofHours(23)))
                assertTrue(held.drift.single { it.key == "standardMovieFormat" }.heldBack != null)
                assertEquals("{Movie Title}", rig.stub.config["naming"]!!.getString("standardMovieFormat"))

                // At exactly 24 hours the guard writes again, which places the interval above 23
                // hours and at most 24.
                enforcer.run(api, "radarr-1", formats, false, dryRun = false, now = t0.plus(Duration.ofHours(24)))
                assertEquals(formats.movie, rig.stub.config["naming"]!!.getString("standardMovieFormat"))
            } finally {
                folder.deleteRecursively()
            }
        }
    }
}
