/*
 * Runs the watchlist service through whole jobs on a fresh WatchlistRig. The jobs are adding and
 * removing titles in Radarr, Sonarr and the server tables, importing from the server, status
 * updates with their events, and the sync cycle and timers started by core.start(). They also
 * cover retrying failed Radarr deletions, demo data, re-monitoring and re-grabs, Plex indexing and
 * episode events, renamed-file linking, and device state kept on the server. Tests seed state
 * through movie() and plexConnected(). They then assert on service.items, the rig's serverItems
 * and serverEvents, and the rows recorded by radarrStub and sonarrStub. Each rig is closed after
 * its test.
 */
package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.ActiveMediaServerSync
import ai.zallavel.core.media.PlexConfig
import ai.zallavel.core.media.plex.PlexIndexOutcome
import ai.zallavel.core.rename.ParsedInfo
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.rename.MediaType
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import ai.zallavel.stubs.table
import ai.zallavel.stubs.tmdbCatalogue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/** The watchlist jobs through the start against the stand-ins. */
class WatchlistJobsTest {
    private val rig = WatchlistRig()
    private val service = rig.watchlist

    @AfterTest
    fun close() = rig.close()

    @Test
    fun `add sends the movie to Radarr and the server, remove takes it out of both`() = runBlocking {
        // Radarr has to know tmdbId 949 before the add, or the add could not look the movie up.
        rig.radarrStub.knowMovie(949, "Heat", 1995)
        service.addToWatchlist(949, "Heat", 1995, "/heat.jpg", "A heist.", MediaType.movie)

        val item = service.items.single()
        assertEquals(WatchlistStatus.requested, item.status)
        assertEquals(listOf(949), rig.radarrStub.movies.rows.values.map { it.getInt("tmdbId") })
        // The item keeps the id Radarr gave the new row, so later calls can address that row.
        assertEquals(item.radarrId, rig.radarrStub.movies.rows.values.single().getInt("id"))
        // The server row's id is the item's UUID written in upper case.
        assertEquals(listOf(item.id.toString().uppercase()), rig.serverItems().map { it.getString("id") })

        service.removeFromWatchlist(item)
        assertTrue(service.items.isEmpty())
        assertTrue(rig.serverItems().isEmpty())
        // Two-way sync: the movie leaves Radarr, and a later import leaves it out.
        assertTrue(rig.radarrStub.movies.rows.isEmpty())
        // Removal also marks the item dismissed, and that is what keeps a later import from
        // bringing it back.
        assertTrue(service.isItemDismissed(item))
    }

    @Test
    fun `a movie and a series sent on stay requested with their ids after the delayed save and a reload`() = runBlocking {
        rig.radarrStub.knowMovie(27205, "Inception", 2010)
        rig.sonarrStub.knowSeries(305288, 66732, "Stranger Things", 2016, mapOf(1 to 8))
        // The catalogue entry carries external tvdb_id 305288, the same tvdb id given to
        // sonarrStub, and show.tvdbId is later checked against it.
        rig.backend.tmdbCatalogue().addShow(JSONObject().put("id", 66732).put("name", "Stranger Things")
            .put("first_air_date", "2016-07-15").put("external_ids", JSONObject().put("tvdb_id", 305288)))
        service.addToWatchlist(27205, "Inception", 2010, "/i.jpg", "A dream.", MediaType.movie)
        service.addToWatchlist(66732, "Stranger Things", 2016, "/s.jpg", "Upside down.", MediaType.series)
        // The delayed saves fire half a second after they were scheduled; the reload then reads them back.
        delay(1_500)
        // Reloading reads the list back from the server, so the assertions see what the delayed
        // saves stored rather than only in-memory state.
        service.loadItems()

        assertEquals(listOf("requested", "requested"), rig.serverItems().map { it.getString("status") })
        val movie = service.items.first { it.tmdbId == 27205 }
        val show = service.items.first { it.tmdbId == 66732 }
        assertEquals(WatchlistStatus.requested to WatchlistStatus.requested, movie.status to show.status)
        // With a single row in each of Radarr and Sonarr, its key must be the id the item kept.
        assertEquals(rig.radarrStub.movies.rows.keys.single(), movie.radarrId)
        assertEquals(rig.sonarrStub.series.rows.keys.single(), show.sonarrId)
        assertEquals(305288, show.tvdbId)
    }

    /** A movie item already on the list and on the server, at [status]. */
    private suspend fun movie(tmdbId: Int, title: String, status: WatchlistStatus = WatchlistStatus.watchlist): WatchlistItem {
        val item = WatchlistItem(tmdbId = tmdbId, title = title, year = 2000, posterPath = "/p.jpg", mediaType = MediaType.movie,
            status = status, addedByUserId = rig.core.pipelineHousehold.userId)
        rig.core.watchlistCloudKit.save(item)
        service.items = service.items + item
        service.syncItemsToSettings()
        return item
    }

    @Test
    fun `server import saves new titles once and leaves dismissed ones out`() = runBlocking {
        val kept = WatchlistItem(tmdbId = 603, title = "The Matrix", posterPath = "/m.jpg", mediaType = MediaType.movie)
        val dismissed = WatchlistItem(tmdbId = 604, title = "Reloaded", posterPath = "/r.jpg", mediaType = MediaType.movie)
        // Dismissing 604 before the import is what keeps Reloaded out.
        rig.core.watchlistSettings.dismissSyncItem(604, "movie")
        service.batchImportFromServer(listOf(kept, dismissed))
        // A second copy of 603 with a fresh UUID adds nothing, so the import matches on tmdbId
        // rather than on the item id.
        service.batchImportFromServer(listOf(kept.copy(id = java.util.UUID.randomUUID())))
        assertEquals(listOf(603), service.items.map { it.tmdbId })
        assertEquals(listOf(603), rig.serverItems().map { it.getInt("tmdb_id") })

        // A title imported with a Radarr id arrives as requested and keeps id 7, making two server
        // items with 603.
        service.importFromServer(tmdbId = 605, title = "Revolutions", year = 2003, posterPath = "/v.jpg", mediaType = MediaType.movie, radarrId = 7)
        val imported = service.items.first { it.tmdbId == 605 }
        assertEquals(WatchlistStatus.requested, imported.status)
        assertEquals(7, imported.radarrId)
        assertEquals(2, rig.serverItems().size)
    }

    @Test
    fun `an unmonitored add puts the movie in Radarr without monitoring and keeps its id`() = runBlocking {
        rig.radarrStub.knowMovie(27205, "Inception", 2010)
        val item = movie(27205, "Inception")
        service.processMovieUnmonitored(item)
        val added = rig.radarrStub.movies.rows.values.single()
        // optBoolean defaults to true, so a row without a monitored field fails this check.
        assertEquals(false, added.optBoolean("monitored", true))
        assertEquals(added.getInt("id"), service.items.single().radarrId)
    }

    @Test
    fun `status changes are saved with an event, invalid ones and unconfirmed organized are refused`() = runBlocking {
        val item = movie(11, "Star Wars", WatchlistStatus.requested)
        // An allowed step updates the list and the server row, and records an event for tmdb_id
        // 11.
        service.updateItemStatus(item, WatchlistStatus.downloading)
        assertEquals(WatchlistStatus.downloading, service.items.single().status)
        assertEquals("downloading", rig.serverItems().single().getString("status"))
        assertTrue(rig.serverEvents().any { it.optString("new_status") == "downloading" && it.optInt("tmdb_id") == 11 })

        // downloading → skipped is not a pipeline step.
        service.updateItemStatus(service.items.single(), WatchlistStatus.skipped)
        assertEquals(WatchlistStatus.downloading, service.items.single().status)
        // Organized needs Plex confirmation or a rating key.
        service.updateItemStatus(service.items.single(), WatchlistStatus.organized)
        assertEquals(WatchlistStatus.downloading, service.items.single().status)
        // Giving a rating key is enough to reach organized without Plex confirmation.
        service.updateItemStatus(service.items.single(), WatchlistStatus.organized, plexRatingKey = "101")
        assertEquals(WatchlistStatus.organized, service.items.single().status)
    }

    @Test
    fun `a sync cycle takes in titles added elsewhere and sends them on, the timers start and stop`() = runBlocking {
        rig.radarrStub.knowMovie(78, "Blade Runner", 1982)
        // Loading first starts the service from the server's state, which is empty at this point.
        service.loadItems()
        // Another device adds a title straight to the server.
        val other = WatchlistItem(tmdbId = 78, title = "Blade Runner", year = 1982, posterPath = "/b.jpg", mediaType = MediaType.movie,
            addedByUserId = rig.core.pipelineHousehold.userId)
        rig.core.watchlistCloudKit.save(other)
        // The update check returns only the titles it took in. The title is moved to requested and
        // sent to Radarr, leaving one Radarr row.
        val added = service.checkForWatchlistUpdates()
        assertEquals(listOf(78), added.map { it.tmdbId })
        assertEquals(WatchlistStatus.requested, service.items.single().status)
        assertEquals(1, rig.radarrStub.movies.rows.size)

        // The start loads the list and sets the periodic sync and the retry timer going.
        rig.core.start()
        // Polls every 20 ms until both timers exist. withTimeout throws if that takes longer than
        // five seconds.
        withTimeout(5_000) { while (service.retryTask == null || service.syncTask == null) delay(20) }
        assertTrue(service.retryTask!!.isActive && service.syncTask!!.isActive)
        assertEquals(listOf(78), service.items.map { it.tmdbId })
    }

    @Test
    fun `a failed Radarr delete is retried after its backoff and dropped once done`() = runBlocking {
        rig.radarrStub.knowMovie(680, "Pulp Fiction", 1994)
        val item = movie(680, "Pulp Fiction")
        service.processMovieUnmonitored(item)
        val radarrId = service.items.single().radarrId!!
        // The entry names the service, "radarr", and the Radarr id the retry has to delete.
        service.enqueueFailedDeletion(service.items.single(), "radarr", radarrId)
        // Not due yet: the first retry waits a minute.
        service.retryFailedDeletions()
        assertEquals(1, rig.radarrStub.movies.rows.size)
        // An entry that is not yet due stays queued and the Radarr row is untouched.
        assertEquals(1, service._failedDeletions.size)
        // Due: the entry failed two minutes ago.
        service._failedDeletions = service._failedDeletions.map { it.copy(failedAt = it.failedAt.minusSeconds(120)) }
        service.retryFailedDeletions()
        assertTrue(rig.radarrStub.movies.rows.isEmpty())
        // A successful retry deletes the Radarr row and drops the entry.
        assertTrue(service._failedDeletions.isEmpty())
    }

    @Test
    fun `demo data shows twelve items and events and never reaches the server`() = runBlocking {
        val mine = movie(1, "Mine")
        // The server item count before the demo, which must be unchanged after clearing.
        val before = rig.serverItems().size
        service.injectDemoData()
        assertEquals(12, service.items.size)
        // The settings copy holds the same twelve items as service.items.
        assertEquals(12, rig.core.watchlistSettings.watchlistItems.size)
        assertTrue(rig.core.pipelineEngine.eventsFlow.value.size >= 12)
        service.clearDemoData()
        // Clearing removes the demo items and leaves only the item the user already had.
        assertEquals(listOf(mine.id), service.items.map { it.id })
        assertEquals(before, rig.serverItems().size)
        // Neither demo items nor demo events were ever written to the server.
        assertTrue(rig.serverEvents().isEmpty())
    }

    @Test
    fun `unmonitored items are re-monitored in Radarr with a search, a re-grab intent is opened and cleared`() = runBlocking {
        rig.radarrStub.knowMovie(155, "The Dark Knight", 2008)
        val item = movie(155, "The Dark Knight")
        service.processMovieUnmonitored(item)
        service.markAsArrUnmonitored(service.items.single())
        assertTrue(service.items.single().isArrUnmonitored)

        // Re-monitoring returns true, sets monitored on the Radarr row, posts a command (the
        // search) and clears isArrUnmonitored.
        assertTrue(service.remonitorMovieAndSearch(service.items.single()))
        assertEquals(true, rig.radarrStub.movies.rows.values.single().getBoolean("monitored"))
        assertTrue(rig.radarrStub.requests.any { it.startsWith("POST") && it.contains("command") })
        assertEquals(false, service.items.single().isArrUnmonitored)

        service.openReGrabIntentForRejectedRelease(service.items.single())
        assertTrue(service.items.single().hasPendingReGrab)
        // Performing the re-grab clears reGrabRequestedAt and puts the item back at requested.
        service.performMovieReGrab(service.items.single())
        assertEquals(null, service.items.single().reGrabRequestedAt)
        assertEquals(WatchlistStatus.requested, service.items.single().status)
    }

    /** Plex chosen as the household's server, signed in and connected. */
    private suspend fun plexConnected() {
        ActiveMediaServerSync.set(
            ActiveMediaServer.Plex(PlexConfig(rig.plex.machineId, "Stub Server")), rig.core.activeMediaServerClient, rig.core.activeMediaServer,
        )
        rig.core.plexTokenSync.pushOwnToken(rig.plex.accountToken)
        rig.core.plexService.restoreIfSignedIn()
    }

    @Test
    fun `the Plex index reaches the server and the rating keys`() = runBlocking {
        rig.plex.addMovie("Heat", 1995, 949)
        // Each pair given to addShow is a season and an episode; here there is one episode,
        // S01E01.
        rig.plex.addShow("Severance", 2022, 95396, listOf(1 to 1))
        plexConnected()
        assertEquals(PlexIndexOutcome.INDEXED, service.updatePlexLibraryIndex())
        // Each plex-library row holds a JSON array of tmdb ids, and this flattens the arrays of
        // all rows.
        val indexed = rig.backend.table("plex-library").all().flatMap { row ->
            org.json.JSONArray(row.getString("tmdb_ids")).let { a -> (0 until a.length()).map { a.getInt(it) } }
        }
        assertEquals(setOf(949, 95396), indexed.toSet())
        // Indexing also records a Plex rating key for the movie.
        assertTrue(rig.core.plexTokenSync.ratingKey(949) != null)
    }

    @Test
    fun `Plex episodes become events once`() = runBlocking {
        val showKey = rig.plex.addShow("Severance", 2022, 95396, listOf(1 to 1, 1 to 2))
        plexConnected()
        val show = WatchlistItem(tmdbId = 95396, title = "Severance", posterPath = "/s.jpg", mediaType = MediaType.series,
            status = WatchlistStatus.organized, isDownloadedInPlex = true, addedByUserId = rig.core.pipelineHousehold.userId)
        rig.core.watchlistCloudKit.save(show)
        // The list is replaced with just the show, so episode events concern only this item.
        service.items = listOf(show)

        service.emitPlexEpisodeEvents(show, showKey, rig.core.plexService, false)
        assertEquals(setOf("S01E01", "S01E02"), service.knownPlexEpisodeTags(show))
        // Only events carrying a non-empty episode tag are kept, giving one per Plex episode.
        val first = rig.serverEvents().mapNotNull { it.optString("episode_tag").takeIf { t -> t.isNotEmpty() } }
        assertEquals(listOf("S01E01", "S01E02"), first.sorted())

        service.emitPlexEpisodeEvents(show, showKey, rig.core.plexService, false)
        // The second pass finds both tags already known, so the server still has just the two
        // events.
        assertEquals(2, rig.serverEvents().size)
    }

    @Test
    fun `a renamed file moves its item on, to organized once Plex has it`() = runBlocking {
        rig.plex.addMovie("Heat", 1995, 949)
        plexConnected()
        // Indexing first gives Heat a Plex rating key, which the link below needs to reach
        // organized.
        service.updatePlexLibraryIndex()
        val heat = movie(949, "Heat", WatchlistStatus.downloading)
        val other = movie(500, "Reservoir Dogs", WatchlistStatus.downloaded)
        // Builds a movie ParsedInfo from a title alone, with every other field null.
        val info = { title: String -> ParsedInfo(title = title, year = null, season = null, episode = null, endEpisode = null, episodeTitle = null, mediaType = MediaType.movie) }

        service.linkRenamedFile(949, MediaType.movie, info("Heat"))
        assertEquals(WatchlistStatus.organized, service.items.first { it.id == heat.id }.status)
        // Without a Plex rating key the item waits at processing.
        service.linkRenamedFile(500, MediaType.movie, info("Reservoir Dogs"))
        assertEquals(WatchlistStatus.processing, service.items.first { it.id == other.id }.status)
    }

    @Test
    fun `the watchlist and device state survive on the server for another device`() = runBlocking {
        val item = movie(13, "Forrest Gump")
        assertEquals(listOf(item.id), rig.core.watchlistCloudKit.fetchAll().map { it.id })
        // Deleting by id and title empties the server's copy of the list.
        rig.core.watchlistCloudKit.delete(item.id, item.title)
        assertTrue(rig.core.watchlistCloudKit.fetchAll().isEmpty())

        rig.core.deviceStateManager.dismissSyncItem(13, "movie")
        // Flushing writes the dismissal to the server before a second manager reads it.
        rig.core.deviceStateManager.flushAll()
        // The second manager shares the device state and household but starts from an empty
        // key-value store. With nothing held locally, the dismissal it finds must come from the
        // server.
        val other = ai.zallavel.core.pipeline.DeviceStateCloudKitManager(
            rig.core.deviceState, ai.zallavel.core.startup.MemoryKeyValueStore(), rig.core.pipelineHousehold, rig.scope, flushOnTermination = false,
        )
        other.loadAllState()
        assertTrue(other.isSyncItemDismissed(13, "movie"))
    }
}
