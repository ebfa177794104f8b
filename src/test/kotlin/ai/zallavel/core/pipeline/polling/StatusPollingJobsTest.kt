package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.StallCount
import ai.zallavel.core.media.mdblist.MDBListConnection
import ai.zallavel.core.media.mdblist.MDBListService
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.server.EpisodeSearchRequestRecord
import ai.zallavel.stubs.MDBListStub
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The polling jobs run through the start against the stand-ins. */
class StatusPollingJobsTest {

    /** An import in Radarr's history moves the requested movie to downloaded. */
    @Test
    fun statusCycleFollowsRadarrHistory() = runBlocking {
        // Each test gets its own PollingRig, and `use` closes it, so no queue, blocklist or server
        // state carries over into the next test.
        PollingRig().use { rig ->
            rig.radarrStub.offerRelease(603, "The.Matrix.1999.1080p.BluRay-GRP")
            rig.requestedMovie(603, "The Matrix", 1999, monitored = true)
            val queued = rig.radarrStub.queue.rows.values.single()
            // The import is keyed by the queue row's id, so the history entry points back at the
            // grab the request made.
            rig.radarrStub.importDownload(queued.getInt("id"), "/movies/The Matrix (1999)/The Matrix (1999).mkv")
            rig.polling.pollStatusCycle()
            assertEquals(WatchlistStatus.downloaded, rig.item(603).status)
            // The flag is down again once pollStatusCycle has returned.
            assertFalse(rig.polling.polling)
        }
    }

    /**
     * The start runs the loop; pollSoon wakes it before its interval, and the event saves the
     * first library sync held back resume once the poll after it has run.
     */
    @Test
    fun theLoopRunsCyclesAndWakesOnPollSoon() = runBlocking {
        PollingRig().use { rig ->
            rig.polling.activePollingInterval = 3600.0
            rig.polling.idlePollingInterval = 3600.0
            rig.core.start()
            // The first cycle after start raises this flag; until the poll after it has run, event
            // saves stay held back.
            withTimeout(10_000) { while (!rig.polling.clearCloudKitSuppressionAfterNextPoll) delay(20) }
            assertTrue(rig.polling.pipelineEngine.suppressCloudKitEventSaves)

            rig.radarrStub.offerRelease(603, "The.Matrix.1999.1080p.BluRay-GRP")
            val item = rig.requestedMovie(603, "The Matrix", 1999, monitored = true)
            // The item is on the server before the wake, so the cycle that pollSoon starts reads
            // it.
            rig.core.watchlistCloudKit.save(item)
            rig.polling.pollSoon()
            withTimeout(10_000) { while (rig.item(603).status != WatchlistStatus.downloading) delay(20) }
            // The hold on event saves lifts only after a poll that follows the flag, and that poll
            // also lowers the flag, as the next line checks.
            withTimeout(10_000) { while (rig.polling.pipelineEngine.suppressCloudKitEventSaves) delay(20) }
            assertFalse(rig.polling.clearCloudKitSuppressionAfterNextPoll)
            assertEquals(1, rig.radarrStub.queue.rows.size, "a queued download is not grabbed again")

            val queued = rig.radarrStub.queue.rows.values.single()
            rig.radarrStub.importDownload(queued.getInt("id"), "/movies/The Matrix (1999)/The Matrix (1999).mkv")
            // A second wake, with the import now in history, has to move the item on without
            // waiting out the hour.
            rig.polling.pollSoon()
            withTimeout(10_000) { while (rig.item(603).status != WatchlistStatus.downloaded) delay(20) }
            // The finished import is read as downloaded, not first as back in the queue.
            assertTrue(rig.polling.pipelineEngine.eventsFlow.value.none {
                it.tmdbId == 603 && it.oldStatus == WatchlistStatus.downloading && it.newStatus == WatchlistStatus.requested
            })
        }
    }

    /** The Radarr smart grab takes the best-scored usable release, skipping junk. */
    @Test
    fun radarrSmartGrabPicksTheBestUsableRelease() = runBlocking {
        PollingRig().use { rig ->
            rig.radarrStub.offerRelease(27205, "Inception.2010.1080p.WEB-DL-OK", customFormatScore = 50)
            // Despite its score of 500, this release is not the one expected below.
            rig.radarrStub.offerRelease(27205, "a3f5c2e9d1b7480c9e6f2a1b3c4d5e6f", customFormatScore = 500)
            rig.radarrStub.offerRelease(27205, "Inception.2010.1080p.BluRay-BEST", customFormatScore = 120)
            // An audio-described release is skipped however high it scores, here 900.
            rig.radarrStub.offerRelease(27205, "Inception.2010.1080p.AD.Audio.Description-X", customFormatScore = 900)
            val item = rig.requestedMovie(27205, "Inception", 2010)
            // bypassDelay lets the grab run at once inside the test.
            rig.polling.attemptRadarrSmartGrab(item, item.radarrId!!, rig.radarr, bypassDelay = true)
            assertEquals("Inception.2010.1080p.BluRay-BEST", rig.radarrStub.queue.rows.values.single().optString("title"))
            // One grab is counted for the cycle. The later test sets this counter back to zero by
            // hand.
            assertEquals(1, rig.polling.smartGrabsThisCycle)
        }
    }

    /**
     * The Radarr grab rules: a release Radarr rejected only for an overridable reason (with a
     * positive score) goes before an approved one, and a release whose grab died is not taken again.
     */
    @Test
    fun radarrSmartGrabPrefersOverridesAndSkipsDeadReleases() = runBlocking {
        PollingRig().use { rig ->
            rig.radarrStub.offerRelease(155, "The.Dark.Knight.2008.1080p.BluRay-APPROVED", customFormatScore = 200)
            // This release scores 50, below the approved 200, yet it is taken first: its only
            // rejection is a minimum-score one, and its score is positive.
            rig.radarrStub.offerRelease(
                155, "The.Dark.Knight.2008.1080p.WEB-DL-OVERRIDE", customFormatScore = 50,
                rejections = listOf("Custom Formats Dub score 50 is below minimum 100"),
            )
            val item = rig.requestedMovie(155, "The Dark Knight", 2008)
            rig.polling.attemptRadarrSmartGrab(item, item.radarrId!!, rig.radarr, bypassDelay = true)
            assertEquals("The.Dark.Knight.2008.1080p.WEB-DL-OVERRIDE", rig.radarrStub.queue.rows.values.single().optString("title"))

            // The download dies: the queue follow-up forgets the candidates and marks the grab failed.
            rig.radarrStub.queue.rows.clear()
            // These three steps stand for the queue follow-up after a dead download: the grab is
            // marked failed, the candidates are cleared, and the cycle count goes back to zero.
            rig.polling.markLastGrabAsFailed(item.uuidKey)
            rig.polling.knownReleaseCandidates = emptyMap()
            rig.polling.smartGrabsThisCycle = 0
            rig.polling.attemptRadarrSmartGrab(item, item.radarrId!!, rig.radarr, bypassDelay = true)
            // The failed release is not offered again, so the grab falls back to the approved one.
            assertEquals("The.Dark.Knight.2008.1080p.BluRay-APPROVED", rig.radarrStub.queue.rows.values.single().optString("title"))
        }
    }

    /** The Sonarr smart grab searches the first missing episode and grabs its best release. */
    @Test
    fun sonarrSmartGrabGrabsTheFirstMissingEpisode() = runBlocking {
        PollingRig().use { rig ->
            rig.sonarrStub.offerRelease(121361, 1, 1, "Game.of.Thrones.S01E01.1080p.WEB-DL-FEW", seeders = 5)
            rig.sonarrStub.offerRelease(121361, 1, 1, "Game.of.Thrones.S01E01.1080p.WEB-DL-MANY", seeders = 90)
            // Releases exist only for S01E01, the episode the grab has to pick as the first
            // missing one.
            val item = rig.requestedSeries(121361, 1399, "Game of Thrones", 2011, mapOf(1 to 3))
            rig.polling.attemptSonarrSmartGrab(item, item.sonarrId!!, rig.sonarr)
            assertEquals("Game.of.Thrones.S01E01.1080p.WEB-DL-MANY", rig.sonarrStub.queue.rows.values.single().optString("title"))
        }
    }

    /** The queue watchdog blocklists an audio-described grab; the next read shows Downloading. */
    @Test
    fun queueWatchdogRemovesAudioDescribedGrabsAndMarksDownloading() = runBlocking {
        PollingRig().use { rig ->
            rig.radarrStub.offerRelease(550, "Fight.Club.1999.1080p.Audio.Description-AD")
            rig.radarrStub.offerRelease(550, "Fight.Club.1999.1080p.BluRay-GRP")
            rig.requestedMovie(550, "Fight Club", 1999, monitored = true)
            // The first queue read removes the audio-described grab and blocklists it. The second
            // read finds the other release queued and marks the movie downloading.
            rig.polling.pollRadarrQueue()
            assertTrue("Fight.Club.1999.1080p.Audio.Description-AD" in rig.radarrStub.blocklist)
            rig.polling.pollRadarrQueue()
            assertEquals("Fight.Club.1999.1080p.BluRay-GRP", rig.radarrStub.queue.rows.values.single().optString("title"))
            assertEquals(WatchlistStatus.downloading, rig.item(550).status)
            // The download now in the queue is tracked as the one active download.
            assertEquals(1, rig.polling.activeDownloads.size)
        }
    }

    /** The daily missing-episode search asks Sonarr for monitored aired episodes without files. */
    @Test
    fun dailyMissingSearchSearchesMonitoredEpisodes() = runBlocking {
        PollingRig().use { rig ->
            rig.sonarrStub.offerRelease(81189, 1, 2, "Breaking.Bad.S01E02.1080p.WEB-DL-GRP")
            rig.requestedSeries(81189, 1396, "Breaking Bad", 2008, mapOf(1 to 2))
            rig.polling.searchMissingEpisodes()
            assertEquals("Breaking.Bad.S01E02.1080p.WEB-DL-GRP", rig.sonarrStub.queue.rows.values.single().optString("title"))
            // Once a day: a second run the same day asks nothing.
            rig.sonarrStub.queue.rows.clear()
            rig.polling.searchMissingEpisodes()
            assertTrue(rig.sonarrStub.queue.rows.isEmpty())
        }
    }

    /** Reachability follows Radarr's system status. */
    @Test
    fun reachabilityFollowsTheServer() = runBlocking {
        PollingRig().use { rig ->
            rig.polling.checkIntegrationReachability()
            assertTrue(rig.polling.radarrReachable)
            // With Radarr's server closed, only the Radarr flag drops; Sonarr is still reachable.
            rig.radarrStub.close()
            rig.polling.checkIntegrationReachability()
            assertFalse(rig.polling.radarrReachable)
            assertTrue(rig.polling.sonarrReachable)
        }
    }

    /** The config sync replaces a quality profile the server no longer has. */
    @Test
    fun configSyncRepairsARemovedQualityProfile() = runBlocking {
        PollingRig().use { rig ->
            rig.core.settingsStore.radarrConnectionJson = rig.radarr.copy(defaultQualityProfileId = 999).toJson().toString()
            rig.polling.syncIntegrationConfigs()
            val stored = RadarrConnection.fromJsonString(rig.core.settingsStore.radarrConnectionJson)!!
            // The sync writes the server's profile back into the stored connection.
            assertEquals(rig.radarr.defaultQualityProfileId, stored.defaultQualityProfileId)
        }
    }

    /** A movie in Radarr's library joins the watchlist. */
    @Test
    fun librarySyncImportsTheArrLibrary() = runBlocking {
        PollingRig().use { rig ->
            rig.radarrStub.knowMovie(680, "Pulp Fiction", 1994)
            val radarrId = rig.polling.radarrService.addMovie(680, rig.radarr, false)!!
            rig.polling.syncLibraryToWatchlist()
            assertEquals(radarrId, rig.item(680).radarrId)
        }
    }

    /** A pending episode request is searched in Sonarr and marked completed on the backend. */
    @Test
    fun episodeRequestsAreSearchedAndCompleted() = runBlocking {
        PollingRig().use { rig ->
            rig.started()
            rig.sonarrStub.offerRelease(371980, 1, 2, "Severance.S01E02.1080p.WEB-DL-GRP")
            val item = rig.requestedSeries(371980, 95396, "Severance", 2022, mapOf(1 to 2))
            val userId = rig.core.session!!.userId
            val requests = rig.polling.episodeSearchRequestServerClient
            // The request names the series by sonarrId plus season and episode. The search must
            // turn that into the S01E02 grab.
            requests.save(EpisodeSearchRequestRecord(
                sonarrId = item.sonarrId!!, tmdbId = 95396, season = 1, episode = 2,
                seriesTitle = "Severance", episodeTag = "S01E02", addedByUserId = userId,
            ))
            rig.polling.processEpisodeSearchRequests()
            assertEquals("Severance.S01E02.1080p.WEB-DL-GRP", rig.sonarrStub.queue.rows.values.single().optString("title"))
            // Once searched, the request leaves the pending list and appears among the completed
            // ones with its tag.
            assertTrue(requests.fetchPending(setOf(userId)).isEmpty())
            assertEquals(listOf("S01E02"), requests.fetchCompleted(0.0).map { it.episodeTag })
        }
    }

    /** A stall-removed episode Plex has leaves the budget; one Plex lacks is searched again. */
    @Test
    fun stallFollowUpSearchesOnlyWhatPlexLacks() = runBlocking {
        PollingRig().use { rig ->
            rig.plex.addShow("Severance", 2022, 95396, listOf(1 to 1))
            rig.plexConnected()
            rig.sonarrStub.offerRelease(371980, 1, 2, "Severance.S01E02.1080p.WEB-DL-NEW")
            val item = rig.requestedSeries(371980, 95396, "Severance", 2022, mapOf(1 to 2))
            // Stall counts are keyed "sonarr-item:" plus the Sonarr episode id.
            val inPlex = "sonarr-item:${rig.episodeId(item.sonarrId!!, 1, 1)}"
            val missing = "sonarr-item:${rig.episodeId(item.sonarrId!!, 1, 2)}"
            // Both removals are dated 13 × 3600 = 46,800 s back, an age at which the follow-up
            // acts on both entries.
            val removedAt = Instant.now().minusSeconds(13 * 3600)
            rig.polling.stalledRemovalCount = mapOf(inPlex to StallCount(1, removedAt), missing to StallCount(1, removedAt))
            rig.polling.followUpStalledRemovals()
            assertEquals("Severance.S01E02.1080p.WEB-DL-NEW", rig.sonarrStub.queue.rows.values.single().optString("title"))
            // The episode Plex has leaves the count map. The searched one stays and is stamped in
            // stallFollowUpLastSearched.
            assertEquals(setOf(missing), rig.polling.stalledRemovalCount.keys)
            assertTrue(missing in rig.polling.stallFollowUpLastSearched)
        }
    }

    /** A due MDBList sync adds the list's movie to Radarr and imports it to the watchlist. */
    @Test
    fun mdblistAutoSyncAddsAndImports() = runBlocking {
        PollingRig().use { rig ->
            rig.radarrStub.knowMovie(949, "Heat", 1995)
            // A list holding one movie and no shows; the saved totals below read 1 to 0.
            rig.mdblist.addList(1, "Watch soon", MDBListStub.Entry(949, "Heat", 1995, "movie"))
            rig.core.apiKeys.save(MDBListService.API_KEY_ACCOUNT, rig.mdblist.apiKey)
            rig.core.settingsStore.mdblistConnectionJson =
                MDBListConnection(isConnected = true, syncEnabled = true).toJson()
            rig.polling.performMDBListAutoSync()
            assertEquals(949, rig.radarrStub.movies.rows.values.single().optInt("tmdbId"))
            assertEquals(rig.radarrStub.movies.rows.keys.single(), rig.item(949).radarrId)

            // The sync is recorded in the saved connection, so a turn inside its interval reads no list.
            val saved = MDBListConnection.fromJson(rig.core.settingsStore.mdblistConnectionJson)!!
            assertEquals(1 to 0, saved.lastSyncTotalMovies to saved.lastSyncTotalShows)
            // Requests to MDBList are counted before the second call, which must add none.
            val read = rig.mdblist.requests.size
            rig.polling.performMDBListAutoSync()
            assertEquals(read, rig.mdblist.requests.size)
        }
    }

    /** The Plex episode gate lets through what Plex lacks and holds back what it has. */
    @Test
    fun plexEpisodeGateAnswersFromTheLibrary() = runBlocking {
        PollingRig().use { rig ->
            rig.plex.addShow("Severance", 2022, 95396, listOf(1 to 1))
            rig.plexConnected()
            val item = rig.requestedSeries(371980, 95396, "Severance", 2022, mapOf(1 to 2))
            val sonarrId = item.sonarrId!!
            assertEquals(EpisodeGateAnswer.inLibrary, rig.polling.episodeGateAnswer("Severance", 2022, 95396, sonarrId, 1, 1, rig.sonarr))
            assertEquals(EpisodeGateAnswer.notInLibrary, rig.polling.episodeGateAnswer("Severance", 2022, 95396, sonarrId, 1, 2, rig.sonarr))
            // A re-grab opened by rename suspends the gate: the old file does not count.
            rig.polling.suspendPlexGateForReplacement(sonarrId, 1, 1)
            assertEquals(EpisodeGateAnswer.notInLibrary, rig.polling.episodeGateAnswer("Severance", 2022, 95396, sonarrId, 1, 1, rig.sonarr))
        }
    }
}
