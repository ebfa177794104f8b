/*
 * Drives the Plex side of the core through a MediaRig against PlexStub and the backend stub. It
 * covers sign-in and server choice, library queries and match correction, PIN auth, config sync
 * and deep links, watch history, invites, season tags, detail logos, playback reporting, catch-up
 * and the server-address fallback. Each test seeds the stub first and then calls one of the setup
 * helpers, which build on each other: signedIn, then connected, then configured. Assertions read
 * the service's flows, the core's caches, and the stub's recorded items, shares and requests.
 */
package ai.zallavel.core.media.plex

import ai.zallavel.core.household.PlexShareStatus
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.ActiveMediaServerSync
import ai.zallavel.core.media.MediaRig
import ai.zallavel.core.media.PlexConfig
import ai.zallavel.core.media.jellyfin.PlacedItem
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.viewmodels.DetailSource
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import java.time.Instant
import ai.zallavel.core.rename.RenamePlexMatchOutcome
import ai.zallavel.stubs.PlexStub
import ai.zallavel.stubs.tmdbCatalogue
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/** The Plex jobs through the start against the Plex and backend stand-ins. */
class PlexJobsTest {
    /**
     * A SupervisorJob keeps one failed child from cancelling its siblings; the scope is cancelled
     * after every test, and then the rig is closed.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val rig = MediaRig(scope)
    private val core = rig.core
    private val plex = rig.plex

    @AfterTest
    fun close() {
        scope.cancel()
        rig.close()
    }

    /** Signed in to the backend, Plex chosen as the household's server, the Plex token held. */
    private suspend fun signedIn() {
        core.start()
        ActiveMediaServerSync.set(
            ActiveMediaServer.Plex(PlexConfig(plex.machineId, "Stub Server")), core.activeMediaServerClient, core.activeMediaServer,
        )
        core.plexTokenSync.pushOwnToken(plex.accountToken)
    }

    /**
     * Adds restoreIfSignedIn on top of signedIn, so the service connects using the token already
     * pushed.
     */
    private suspend fun connected() {
        signedIn()
        core.plexService.restoreIfSignedIn()
    }

    @Test
    fun `restore signs in, picks the server and lists its libraries`() = runBlocking {
        connected()
        val service = core.plexService
        assertTrue(service.connectionState.value.isConnected)
        assertEquals(plex.machineId, service.selectedServer.value?.id)
        // The stub exposes a movie library and then a show library, in that order.
        assertEquals(listOf("movie", "show"), service.libraries.value.map { it.type })
        assertEquals(plex.username, service.user.value?.username)
        assertTrue(service.canReadLibraries)
    }

    @Test
    fun `a refused token ends in an error, not connected`() = runBlocking {
        signedIn()
        // Replaces the good token with one the stub refuses, so the restore ends in Error instead
        // of Connected.
        core.plexTokenSync.pushOwnToken("revoked")
        core.plexService.restoreIfSignedIn()
        assertIs<PlexConnectionState.Error>(core.plexService.connectionState.value)
        assertFalse(core.plexService.isConnected())
    }

    @Test
    fun `library queries find titles, episodes, scanned files and correct a wrong match`() = runBlocking {
        // Heat is matched correctly as 949. Alien is matched wrongly as 999, while the agent title
        // offers the correct 348 with the same year, 1979.
        plex.addMovie("Heat", 1995, 949)
        val showKey = plex.addShow("Severance", 2022, 95396, listOf(1 to 1, 1 to 2))
        val wrong = plex.addMovie("Alien", 1979, 999)
        plex.addAgentTitle(PlexStub.AgentTitle(348, "Alien", 1979))
        connected()
        val service = core.plexService
        val movies = service.libraries.value.first { it.type == "movie" }

        // Library items carry the TMDB ids they were matched to, so the wrongly matched Alien
        // still reports 999.
        assertEquals(setOf(949, 999), service.fetchAllLibraryItems(movies).mapNotNull { it.tmdbId }.toSet())
        assertTrue(service.isMovieInPlex("Heat", 1995, 949).found)
        // The lowercase title "heat" still counts as a duplicate of Heat.
        assertTrue(service.checkForDuplicate("heat", 1995, movies).existsInPlex)
        // S1E2 exists, and its lookup returns the show's rating key. S2E1 was never added, so it
        // is not found.
        val episode = service.isEpisodeInPlex("Severance", 2022, 95396, 1, 2, null)
        assertTrue(episode.found)
        assertEquals(showKey, episode.ratingKey)
        assertFalse(service.isEpisodeInPlex("Severance", 2022, 95396, 2, 1, null).found)

        val file = "/media/movies/Dune (2021)/Dune.mkv"
        // The file exists on disk but is not in the library until scanLibraryContaining runs;
        // after the scan, the lookup with the file name finds it.
        plex.putFile(PlexStub.DiskFile(file, "Dune", 2021, 438631))
        assertFalse(service.isMovieInPlex("Dune", 2021, 438631).found)
        service.scanLibraryContaining(file)
        assertTrue(service.isMovieInPlex("Dune", 2021, 438631, "Dune.mkv").found)

        assertEquals(RenamePlexMatchOutcome.Corrected("plex://agent/tmdb-348"), service.correctMatch(wrong, 348, 1979))
        assertTrue("tmdb://348" in plex.items.getValue(wrong).guids)
    }

    @Test
    fun `a match is not guessed across years, and an unreadable server is not absence`() = runBlocking {
        val wrong = plex.addMovie("Alien", 1979, 999)
        // The agent title's year, 1986, differs from the 1979 asked for, so the correction is
        // refused and the guids are left as they were.
        plex.addAgentTitle(PlexStub.AgentTitle(348, "Alien", 1986))
        plex.addShow("Severance", 2022, 95396, listOf(1 to 1))
        connected()
        val service = core.plexService
        assertIs<RenamePlexMatchOutcome.Refused>(service.correctMatch(wrong, 348, 1979))
        assertEquals(listOf("tmdb://999"), plex.items.getValue(wrong).guids)

        // A 500 on the next search of section 2 makes the episode lookup report unreachable rather
        // than a plain not-found.
        plex.failNext("GET", "library/sections/2/search", 500)
        val lookup = service.isEpisodeInPlex("Severance", 2022, 95396, 1, 1, null)
        assertFalse(lookup.found)
        assertTrue(lookup.unreachable)
    }

    @Test
    fun `PIN sign-in stores the token and the account name`() = runBlocking {
        core.start()
        ActiveMediaServerSync.set(ActiveMediaServer.Plex(PlexConfig(plex.machineId, null)), core.activeMediaServerClient, core.activeMediaServer)
        // The stub approves the PIN as soon as it is created, so the auth polling finishes without
        // anyone acting.
        plex.approveOnCreate = true
        core.plexMemberAuth.startAuth()
        // The username is awaited in its own loop, so the test does not require it to be set at
        // the moment the state first becomes Connected.
        withTimeout(5_000) { while (!core.plexMemberAuth.state.value.isConnected) delay(20) }
        assertEquals(plex.accountToken, core.plexTokenSync.pullOwnToken())
        withTimeout(5_000) { while ((core.plexMemberAuth.state.value as PlexMemberAuth.AuthState.Connected).username != plex.username) delay(20) }
        // Disconnecting clears the stored token, so pulling it again gives null.
        core.plexMemberAuth.disconnect()
        assertNull(core.plexTokenSync.pullOwnToken())
    }

    @Test
    fun `the owner's server config syncs down and resolves deep links`() = runBlocking {
        val heat = plex.addMovie("Heat", 1995, 949)
        signedIn()
        // Saves the owner's server URL, server token and sections 1 and 2, then pulls them back
        // down through the token sync.
        core.plexConfig.saveOwnerPlexConfig(
            userId = core.mediaHousehold.userId, machineId = plex.machineId, serverName = "Stub Server",
            serverBaseURL = plex.baseUrl, serverAccessToken = plex.serverToken, ratingKeyIndex = emptyMap(),
            librarySectionIds = listOf(1, 2),
        )
        core.plexTokenSync.fetchServerPlexConfig()
        assertEquals(plex.machineId, core.plexTokenSync.serverInfoWithFallback()?.machineId)
        assertEquals(plex.serverToken, core.plexTokenSync.getServerAuthToken())

        // trimEnd lets the comparison pass whether or not the resolved base ends with a slash.
        val server = assertNotNull(core.plexDeepLink.ensureServerResolved())
        assertEquals(plex.baseUrl, server.serverBase.trimEnd('/'))
        assertEquals(heat, core.plexDeepLink.resolveRatingKeyByTMDB(949, server.serverBase, server.token, listOf(1, 2)))
        // A TMDB id that is in neither section resolves to null.
        assertNull(core.plexDeepLink.resolveRatingKeyByTMDB(12345, server.serverBase, server.token, listOf(1, 2)))
        // With only a TMDB id, the content URL still comes out containing Heat's rating key.
        val url = assertNotNull(core.plexDeepLink.resolveContentURL(null, tmdbId = 949))
        assertTrue(heat in url)
    }

    @Test
    fun `watched titles and episodes go to the backend`() = runBlocking {
        // Plex knows Heat only by its IMDb id; TMDB's find resolves it.
        rig.backend.tmdbCatalogue().addMovie(JSONObject().put("id", 949).put("title", "Heat").put("imdb_id", "tt0113277"))
        // Heat gets no TMDB id, and its guids are replaced by an IMDb id alone, so it must be
        // resolved through the catalogue. It was viewed twice.
        val heat = plex.addMovie("Heat", 1995, null)
        val show = plex.addShow("Severance", 2022, 95396, listOf(1 to 1, 1 to 2))
        plex.items.getValue(heat).apply { guids = mutableListOf("imdb://tt0113277"); viewCount = 2; lastViewedAt = 1_700_000_000 }
        // Only episode 1 of the show is marked viewed.
        plex.items.values.first { it.parentRatingKey == show && it.episode == 1 }.apply { viewCount = 1; lastViewedAt = 1_700_000_100 }
        connected()
        core.plexWatchHistory.syncNow()
        val watched = core.watchedStatus.fetchAll()
        // The show reaches the backend as a series under its TMDB id, 95396.
        assertEquals(setOf(949 to "movie", 95396 to "series"), watched.map { it.tmdbId to it.mediaType }.toSet())
        assertEquals(2, watched.first { it.tmdbId == 949 }.viewCount)
        assertTrue(rig.backend.requests.any { it.startsWith("POST v1/watched/episodes/sync") })
    }

    @Test
    fun `a friend is invited to the server's libraries and the share revoked`() = runBlocking {
        connected()
        // The share stays Pending until the stub accepts it.
        core.plexInvites.inviteFriend("friend@example.com")
        assertEquals(listOf("friend@example.com"), plex.shares.values.map { it.email })
        assertEquals(PlexShareStatus.Pending, core.plexInvites.shareStatus("friend@example.com"))
        plex.acceptShare("friend@example.com")
        assertEquals(PlexShareStatus.Accepted(allLibraries = true), core.plexInvites.shareStatus("friend@example.com"))
        // Inviting again is tolerated (Plex answers 422).
        core.plexInvites.inviteFriend("friend@example.com")
        // Revoking returns true and leaves the stub with no shares.
        assertTrue(core.plexInvites.revokeLibraryShare("friend@example.com"))
        assertTrue(plex.shares.isEmpty())
    }

    @Test
    fun `a season screen shows which of its episodes the Plex library holds, and keeps the index`() = runBlocking {
        // There are three episodes across two seasons. The season 1 screen sees two of them, while
        // the episode index keeps all three.
        plex.addShow("Severance", 2022, 95396, listOf(1 to 1, 1 to 2, 2 to 1))
        connected()
        val season = core.seasonDetailViewModel(95396, "Severance", 1)
        season.loadPlexEpisodeTags()
        assertEquals(setOf("S01E01", "S01E02"), season.plexEpisodeTags.value)
        assertTrue(season.isEpisodeInPlex("S01E02", hasAired = true))
        assertEquals(setOf("S01E01", "S01E02", "S02E01"), core.plexEpisodeIndex.ratingKeys(95396).keys)
    }

    /** Owner's config saved and synced down, so playback can resolve the server. */
    private suspend fun configured(ratingKeyIndex: Map<Int, String> = emptyMap()) {
        connected()
        core.plexConfig.saveOwnerPlexConfig(
            userId = core.mediaHousehold.userId, machineId = plex.machineId, serverName = "Stub Server",
            serverBaseURL = plex.baseUrl, serverAccessToken = plex.serverToken, ratingKeyIndex = ratingKeyIndex,
            librarySectionIds = listOf(1, 2),
        )
        core.plexTokenSync.fetchServerPlexConfig()
    }

    @Test
    fun `a detail screen opens from a watchlist item and draws Plex's clear logo where TMDB has none`() = runBlocking {
        val heat = plex.addMovie("Heat", 1995, 949)
        // A blank 300×100 PNG is stored as Heat's clear logo.
        plex.items.getValue(heat).clearLogo = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(300, 100, BufferedImage.TYPE_INT_ARGB), "png", it)
        }.toByteArray()
        rig.backend.tmdbCatalogue().addMovie(JSONObject().put("id", 949).put("title", "Heat").put("release_date", "1995-12-15"))
        configured(mapOf(949 to heat))
        val item = WatchlistItem(tmdbId = 949, title = "Heat", year = 1995, mediaType = MediaType.movie)
        val detail = core.detailViewModel(DetailSource.WatchlistItem(item))
        detail.loadDetails()
        assertEquals("Heat", detail.movieDetails.value?.title)
        // A 300 by 100 logo gives 300 / 100 = 3.0.
        assertEquals(3.0, detail.titleLogo.value?.aspectRatio)
    }

    @Test
    fun `playback reports the timeline and a finish past 95 percent marks it watched`() = runBlocking {
        val heat = plex.addMovie("Heat", 1995, 949)
        // Heat starts with a resume offset of 600,000 ms, which the playback context must carry.
        plex.items.getValue(heat).viewOffset = 600_000
        configured()
        val context = assertNotNull(core.plexStreamResolver.resolvePlaybackContext(heat, PlexPlaybackQuality.MAXIMUM, 949))
        assertEquals(600_000, context.viewOffset)
        assertTrue("start.m3u8" in context.hlsURL)
        // The session gets the copied context, the two caches, lazy providers for the watch
        // progress and watched-status services and the household user id, and the test scope.
        val session = PlexPlaybackSession(
            context.copy(tmdbId = 949, contentMediaType = "movie", contentTitle = "Heat"), core.plexStreamResolver,
            core.watchProgressCache, core.watchedCache, { core.watchProgress }, { core.watchedStatus },
            { core.mediaHousehold.userId }, scope,
        )
        // The first tick reports 700,000 ms to Plex; the loop polls until the stub records that
        // offset.
        session.tick(700_000, 3_600_000)
        withTimeout(5_000) { while (plex.items.getValue(heat).viewOffset != 700_000) delay(20) }
        // Progress is mirrored on every tenth tick and not before.
        repeat(8) { session.tick(700_000, 3_600_000) }
        // Nine ticks in total so far, so the progress cache is still empty; the next tick is the
        // tenth and writes 700,000.
        assertTrue(core.watchProgressCache.records.none { it.tmdbId == 949 })
        session.tick(700_000, 3_600_000)
        assertEquals(700_000, core.watchProgressCache.records.single { it.tmdbId == 949 }.positionMs)
        // 3,500,000 of 3,600,000 ms is about 97%, past 95%, so Plex gets a view and the backend
        // gets a watched entry.
        session.finish(3_500_000, 3_600_000)
        withTimeout(5_000) { while (plex.items.getValue(heat).viewCount != 1) delay(20) }
        withTimeout(5_000) { while (core.watchedStatus.fetchAll().none { it.tmdbId == 949 }) delay(50) }
    }

    @Test
    fun `catch-up writes what Jellyfin captured back to Plex and clears it`() = runBlocking {
        val heat = plex.addMovie("Heat", 1995, 949)
        val show = plex.addShow("Severance", 2022, 95396, listOf(1 to 1, 1 to 2))
        connected()
        val now = Instant.now()
        // The capture holds S1E2 in progress at 1,200,000 of 3,000,000 ms, and Heat played
        // through.
        core.plexCatchUp.store(PendingPlexCatchUp(
            capturedAt = now,
            inProgress = listOf(PlacedItem(95396, false, 1, 2, "Severance", 1_200_000, 3_000_000, now)),
            played = listOf(PlacedItem(949, true, null, null, "Heat", 6_000_000, 6_000_000, now)),
        ))
        // The start's own retry may hold the pass; whichever runs it, the capture is placed once.
        withTimeout(5_000) { while (core.plexCatchUp.load() != null) { core.plexCatchUp.runIfPending(); delay(20) } }
        // A view count of exactly 1 shows the played title was placed once.
        assertEquals(1, plex.items.getValue(heat).viewCount)
        assertEquals(1_200_000, plex.items.values.first { it.parentRatingKey == show && it.episode == 2 }.viewOffset)
    }

    @Test
    fun `when plex-tv cannot resolve the server the configured address is used`() = runBlocking {
        configured()
        // Two 503s on the resources lookup. Clearing the cached URL forces a fresh resolution,
        // which then falls back to the configured base URL and machine id.
        plex.failNext("GET", "api/v2/resources", 503, times = 2)
        core.plexDeepLink.clearResolvedServerURL()
        val server = assertNotNull(core.plexDeepLink.ensureServerResolved())
        assertEquals(plex.baseUrl, server.serverBase.trimEnd('/'))
        assertEquals(plex.machineId, server.machineId)
    }
}
