/*
 * Drives RadarrService through a Radarr stub for the movie library, queue handling, interactive
 * search, and the parse and history lookups used for import matching. Releases are offered to the
 * stub before the movie is added. A monitored add or an explicit search then puts the first offer
 * in the queue. Each test adds its movie through rig.add, which returns Radarr's movie id, then
 * reads state back through the service and the stub's tables.
 */
package ai.zallavel.core.arr

import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class RadarrServiceTest {

    /** Add, list, monitor/unmonitor, search and delete a movie. */
    @Test
    fun `movie library round trip`() = runBlocking<Unit> {
        RadarrRig().use { rig ->
            rig.stub.offerRelease(949, "Heat.1995.1080p.BluRay.x264-GRP")
            // rig.add leaves the movie unmonitored unless monitored = true is passed, as the
            // status check below shows. The stub files the movie under "Title (Year)" in the root
            // folder.
            val id = rig.add(949, "Heat", 1995)
            val listed = rig.service.fetchAllMovies(rig.connection).single()
            assertEquals(949, listed.tmdbId)
            assertEquals("/movies/Heat (1995)", rig.stub.movies[id]!!.getString("path"))
            assertFalse(rig.service.fetchMovieStatus(949, rig.connection)!!.monitored)
            // The renamer reaches the same library through its seam.
            val renamerSeam: ai.zallavel.core.rename.CoordinatorRadarrServiceSeam = rig.service
            // holdsMovie is keyed by the TMDB id, not by Radarr's own movie id.
            assertTrue(renamerSeam.holdsMovie(949, rig.connection))

            rig.service.monitorMovie(id, rig.connection)
            assertTrue(rig.service.fetchMovieStatus(949, rig.connection)!!.monitored)
            rig.service.unmonitorMovie(id, rig.connection)
            assertFalse(rig.service.fetchMovieStatus(949, rig.connection)!!.monitored)

            // The search grabs the earlier offer even though the movie is unmonitored at this
            // point.
            rig.service.triggerMovieSearch(id, rig.connection)
            assertEquals("Heat.1995.1080p.BluRay.x264-GRP", rig.service.fetchQueue(rig.connection).single().title)

            // A second add of the same film is refused as a duplicate, not as a failure.
            assertFailsWith<IntegrationError.ItemAlreadyExists> { rig.service.addMovie(949, rig.connection) }
            // After deletion, the status lookup by TMDB id returns null rather than throwing.
            rig.service.deleteMovie(id, rig.connection)
            assertNull(rig.service.fetchMovieStatus(949, rig.connection))
            // Deleting what is already gone is fine.
            rig.service.deleteMovie(id, rig.connection)
        }
    }

    /** The queue snapshot, removal with blocklist, blocklist-and-search, clearing the file record. */
    @Test
    fun `queue removal, blocklist and search again`() = runBlocking<Unit> {
        RadarrRig().use { rig ->
            rig.stub.offerRelease(603, "The.Matrix.1999.1080p.WEB-DL-BAD")
            rig.stub.offerRelease(603, "The.Matrix.1999.1080p.BluRay-GOOD")
            // Adding monitored grabs the first offer, the BAD one, so the snapshot holds one item.
            val id = rig.add(603, "The Matrix", 1999, monitored = true)

            val snapshot = rig.service.fetchQueueSnapshot(rig.connection)
            assertTrue(snapshot.isComplete)
            assertEquals("The.Matrix.1999.1080p.WEB-DL-BAD", snapshot.items.single().title)

            // blocklistAndSearch takes the TMDB id and blocklists the queued release by title. It
            // then searches again, which grabs the next offer, the GOOD one.
            assertTrue(rig.service.blocklistAndSearch(603, rig.connection))
            assertTrue("The.Matrix.1999.1080p.WEB-DL-BAD" in rig.stub.blocklist)
            val regrab = rig.service.fetchQueue(rig.connection).single()
            assertEquals("The.Matrix.1999.1080p.BluRay-GOOD", regrab.title)

            // Importing creates a movie file record. The movie is unmonitored first so the check
            // below can show clearMovieFileRecord turning monitoring back on.
            rig.stub.importDownload(regrab.id, "/movies/The Matrix (1999)/The Matrix (1999).mkv")
            rig.service.unmonitorMovie(id, rig.connection)
            rig.service.clearMovieFileRecord(id, rig.connection)
            assertTrue(rig.stub.movieFiles.rows.isEmpty())
            // Clearing the record monitors the film again so Radarr looks for a replacement.
            assertTrue(rig.service.fetchMovieStatus(603, rig.connection)!!.monitored)
            // refreshMonitoredDownloads is only required not to throw here.
            rig.service.refreshMonitoredDownloads(rig.connection)
        }
    }

    /** Interactive search lists the indexers' releases; a grab puts one in the queue. */
    @Test
    fun `interactive search and grab`() = runBlocking<Unit> {
        RadarrRig().use { rig ->
            val guid = rig.stub.offerRelease(27205, "Inception.2010.2160p.UHD.BluRay-GRP")
            rig.stub.offerRelease(27205, "Inception.2010.720p.HDTV-LOW", rejections = listOf("Quality is below cutoff"))
            val id = rig.add(27205, "Inception", 2010)

            // Both offers come back. The one the stub rejected is flagged as rejected rather than
            // dropped.
            val releases = rig.service.fetchInteractiveReleases(id, rig.connection)
            assertEquals(2, releases.size)
            assertTrue(releases.single { it.guid != guid }.rejected)

            // grabRelease is given the guid of the accepted offer and the movie id, and that
            // release becomes the only queue row.
            rig.service.grabRelease(guid, 1, id, rig.connection)
            assertEquals("Inception.2010.2160p.UHD.BluRay-GRP", rig.service.fetchQueue(rig.connection).single().title)
        }
    }

    /** Parse, history and the history match the renamer uses. */
    @Test
    fun `parse and history for import matching`() = runBlocking<Unit> {
        RadarrRig().use { rig ->
            rig.stub.offerRelease(680, "Pulp.Fiction.1994.1080p.BluRay.x264-GRP")
            // start is set five seconds back so that the history window opened with since = start
            // covers the grab and import that follow.
            val start = Instant.now().minusSeconds(5)
            val id = rig.add(680, "Pulp Fiction", 1994, monitored = true)
            val row = rig.service.fetchQueue(rig.connection).single()
            rig.stub.importDownload(row.id, "/movies/Pulp Fiction (1994)/Pulp Fiction (1994).mkv")

            val parsed = rig.service.parseTitle("Pulp.Fiction.1994.1080p.BluRay.x264-GRP.mkv", rig.connection)!!
            assertEquals(680, parsed.tmdbId)
            assertEquals(1994, parsed.year)
            assertEquals(id, parsed.movieId)

            val history = rig.service.fetchHistory(rig.connection, since = start)
            // History lists newest first, so the import comes before the grab.
            assertEquals(listOf("downloadFolderImported", "grabbed"), history.map { it.eventType })
            // findMovieInHistory matches the file name against the grab for that movie id. A
            // different film, or the same film from another group, returns null.
            val match = rig.service.findMovieInHistory("Pulp.Fiction.1994.1080p.BluRay.x264-GRP.mkv", id, rig.connection)
            assertEquals(680, assertNotNull(match).tmdbId)
            assertNull(rig.service.findMovieInHistory("Some.Other.Film.2001.mkv", id, rig.connection))
            // Same film and quality from another release group is not the grab.
            assertNull(rig.service.findMovieInHistory("Pulp.Fiction.1994.1080p.BluRay.x264-OTHER.mkv", id, rig.connection))
            // importHistory yields pairs whose second element is the imported file's path, and
            // only that path is compared.
            assertEquals(
                listOf("/movies/Pulp Fiction (1994)/Pulp Fiction (1994).mkv"),
                rig.service.importHistory(rig.connection, start).map { it.second },
            )
        }
    }
}
