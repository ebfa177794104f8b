package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.ActiveMediaServerSync
import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.MediaRig
import ai.zallavel.core.media.PlexConfig
import ai.zallavel.core.media.plex.PlexTransport
import ai.zallavel.core.startup.TestDevice
import ai.zallavel.stubs.StubPlan
import ai.zallavel.stubs.setPlan
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The Jellyfin jobs against the Jellyfin and backend stand-ins. */
class JellyfinJobsTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * With exampleStores, each store is a properties file that is reopened on every lookup.
     */
    private val rig = MediaRig(scope, exampleStores = true)
    private val core = rig.core
    private val jf = rig.jellyfin

    @AfterTest
    fun close() {
        scope.cancel()
        rig.close()
    }

    /**
     * The item kinds passed to libraryEntries wherever a test builds an index or reads entries.
     */
    private val kinds = listOf(JellyfinLibraryEntry.Kind.MOVIE, JellyfinLibraryEntry.Kind.SERIES, JellyfinLibraryEntry.Kind.EPISODE)

    private suspend fun signedInClient(): JellyfinClient {
        // Signs in through the app first, so the key comes from the app's own keychain, read back
        // by server id.
        val result = core.jellyfinSignIn.run(jf.baseUrl, jf.adminName, jf.adminPassword)
        return JellyfinClient.withUnstoredKey(core.jellyfinKeychain.readKey(result.connection.config.serverId), jf.baseUrl, core.mediaHttp)
    }

    @Test
    fun `discovery finds the server, sign-in makes an API key and keeps it, disconnect revokes it`() = runBlocking {
        jf.addMovie("Heat", 1995, 949)
        // The same address is passed twice, and exactly one server must come back.
        val found = JellyfinDiscovery.find(listOf("127.0.0.1", "127.0.0.1"), core.mediaHttp, 2.0, port = jf.port)
        assertEquals(listOf(jf.serverId), found.map { it.serverId })
        // A wrong password surfaces as a thrown JellyfinSignIn.Failure and leaves no current
        // connection.
        assertIs<JellyfinSignIn.Failure>(runCatching { core.jellyfinSignIn.run(jf.baseUrl, jf.adminName, "wrong") }.exceptionOrNull())
        assertNull(core.jellyfinConnections.current)

        val result = core.jellyfinSignIn.run(jf.baseUrl, jf.adminName, jf.adminPassword)
        assertEquals(jf.serverId, result.connection.config.serverId)
        // The result carries the library names and a sample item; Heat is the only item added.
        assertEquals(listOf("Movies", "Shows"), result.libraryNames)
        assertEquals("Heat", result.sampleItem.name)
        val key = core.jellyfinKeychain.readKey(jf.serverId)
        assertTrue(key in jf.apiKeys)
        assertEquals(result.connection, core.jellyfinConnections.current)

        assertTrue(core.jellyfinSignIn.disconnect(result.connection))
        assertFalse(key in jf.apiKeys)
    }

    @Test
    fun `with Jellyfin active the library service indexes it, answers presence and publishes the index`() = runBlocking {
        jf.addMovie("Heat", 1995, 949)
        // One series whose two season 1 episodes are added under the ids 95396 and 371980.
        jf.addSeries("Severance", 2022, 95396, 371980, listOf(1 to 1, 1 to 2))
        core.jellyfinSignIn.run(jf.baseUrl, jf.adminName, jf.adminPassword)
        core.start()
        val config = JellyfinConfig(jf.serverId, "Stub Jellyfin", jf.baseUrl)
        // The test starts core, then sets Jellyfin active through ActiveMediaServerSync, before
        // waiting for the index.
        ActiveMediaServerSync.set(ActiveMediaServer.Jellyfin(config), core.activeMediaServerClient, core.activeMediaServer)

        withTimeout(5_000) { while (core.jellyfinLibrary.index.value == null) delay(20) }
        // Either id alone finds both episodes.
        assertEquals(setOf(EpisodeNumber(1, 1), EpisodeNumber(1, 2)), core.jellyfinLibrary.episodeNumbers(null, 371980, null))
        assertEquals(setOf(EpisodeNumber(1, 1), EpisodeNumber(1, 2)), core.jellyfinLibrary.episodeNumbers(null, null, 95396))
        // Ids that match nothing give null rather than an empty set.
        assertNull(core.jellyfinLibrary.episodeNumbers(null, 1, 2))
        // Movies in the index are looked up by file path.
        assertEquals(949, core.jellyfinLibrary.index.value?.movie("/media/movies/Heat (1995)/Heat.mkv")?.ids?.tmdb)
        withTimeout(5_000) { while ("PUT v1/jellyfin-library" !in rig.backend.requests) delay(20) }
    }

    @Test
    fun `approving a member's Quick Connect request makes a member with the library policy`() = runBlocking {
        jf.addMovie("Heat", 1995, 949)
        val client = signedInClient()
        // A member's request: not the owner and with no linked Jellyfin user yet, so approval has
        // to create one.
        val request = JellyfinQuickConnectRequest("orgo-anna", "123456", "Anna", isOwner = false, jellyfinUserId = null)
        val outcome = JellyfinMemberAccess.approve(request, client)
        assertTrue(outcome.ok)
        val anna = jf.users.values.single { it.name == "Anna" }
        // The code is authorised for the newly created user, and the outcome reports that same id.
        assertEquals(anna.id, jf.authorizedCodes["123456"])
        assertEquals(anna.id, outcome.jellyfinUserId)
        assertTrue(JellyfinMemberAccess.policyProblems(anna.policy, listOf("lib-movies", "lib-shows")).isEmpty())
    }

    @Test
    fun `the owner's pass reports back, and makes no account for an unlinked owner`() = runBlocking {
        jf.addMovie("Heat", 1995, 949)
        val client = signedInClient()
        core.start()
        // Reads and writes the backend's Quick Connect queue with the owner's current token.
        val server = JellyfinQuickConnectServerClient(core.http) { core.auth.currentToken() }
        server.submit("654321")
        assertEquals(JellyfinQuickConnectStatus.State.PENDING, server.fetchOwn()?.state)
        // A fresh in-memory store, so the pass starts with no saved state.
        JellyfinQuickConnectPass(client, server, ai.zallavel.core.startup.MemoryKeyValueStore()).run()
        // The owner's own request ends as FAILED. Only the admin user remains, and no code is
        // authorised.
        assertEquals(JellyfinQuickConnectStatus.State.FAILED, server.fetchOwn()?.state)
        assertEquals(listOf(jf.admin.id), jf.users.keys.toList())
        assertTrue(jf.authorizedCodes.isEmpty())
    }

    @Test
    fun `a member's Quick Connect request carries the name the household gave them`() = runBlocking {
        jf.addMovie("Heat", 1995, 949)
        val client = signedInClient()
        core.start()
        // One seat for the member device that joins below.
        rig.backend.setPlan(core.auth.ensureSignedIn().userId, StubPlan(tier = "household", includedMemberSeats = 1))
        // The member device submits its code and is closed; afterwards the owner's pass is linked
        // to it only through the backend queue.
        TestDevice(rig.backend).use { member ->
            member.core.auth.joinHousehold(core.account.createInvite("Anna").code)
            JellyfinQuickConnectServerClient(member.core.http) { member.core.auth.currentToken() }.submit("246810")
        }
        val server = JellyfinQuickConnectServerClient(core.http) { core.auth.currentToken() }
        JellyfinQuickConnectPass(client, server, ai.zallavel.core.startup.MemoryKeyValueStore()).run()
        // The user created for the code is named Anna, the name the invite gave.
        assertEquals(jf.authorizedCodes["246810"], jf.users.values.single { it.name == "Anna" }.id)
    }

    @Test
    fun `the read-only report names the library options that write beside the media`() = runBlocking {
        jf.addMovie("Heat", 1995, 949)
        val client = signedInClient()
        assertEquals(listOf("SaveSubtitlesWithMedia is on"), client.readOnlyReport().libraries.flatMap { it.problems }.distinct())
        // Turning that option off in every library makes the report read-only.
        jf.libraries.forEach { it.options.put("SaveSubtitlesWithMedia", false) }
        assertTrue(client.readOnlyReport().isReadOnly)
    }

    @Test
    fun `the switch copies Plex's watched state and places to Jellyfin, then shuts Plex out`() = runBlocking {
        val plex = rig.plex
        val plexHeat = plex.addMovie("Heat", 1995, 949, file = "/media/movies/Heat (1995)/Heat.mkv")
        // Heat is marked watched on Plex.
        plex.items.getValue(plexHeat).apply { viewCount = 1; lastViewedAt = 1_700_000_000 }
        val plexShow = plex.addShow("Severance", 2022, 95396, listOf(1 to 1))
        // The episode gets a place 1,200,000 ms in.
        plex.items.values.first { it.parentRatingKey == plexShow }.apply { viewOffset = 1_200_000; lastViewedAt = 1_700_000_000 }
        val heat = jf.addMovie("Heat", 1995, 949)
        val show = jf.addSeries("Severance", 2022, 95396, 371980, listOf(1 to 1))
        val client = signedInClient()
        core.start()
        ActiveMediaServerSync.set(ActiveMediaServer.Plex(PlexConfig(plex.machineId, null)), core.activeMediaServerClient, core.activeMediaServer)
        // Plex is made active and signed in before the switch.
        core.plexTokenSync.pushOwnToken(plex.accountToken)
        core.plexService.restoreIfSignedIn()

        val config = JellyfinConfig(jf.serverId, "Stub Jellyfin", jf.baseUrl)
        // prepare writes Plex's watched state and places onto the admin user on Jellyfin, and the
        // asserts below check them before makeActive runs.
        val report = core.jellyfinSwitch.prepare(config, jf.admin.id, client)
        assertTrue(jf.dataOf(jf.admin.id, heat).played)
        // Plex's offset is in milliseconds, while Jellyfin counts ticks of 10,000 per millisecond,
        // so 1,200,000 ms becomes 12,000,000,000 ticks.
        assertEquals(1_200_000L * 10_000, jf.dataOf(jf.admin.id, jf.episodeId(show, 1, 1)).positionTicks)
        core.jellyfinSwitch.makeActive(config, report)

        assertEquals(ActiveMediaServer.Jellyfin(config), core.activeMediaServer.current)
        // The lifecycle follows the active setting asynchronously, so the test waits for it.
        withTimeout(5_000) { while (core.mediaLifecycle.running !is ActiveMediaServer.Jellyfin) delay(20) }
        val before = plex.requests.size
        assertFailsWith<PlexTransport.NotActive> { core.plexService.fetchServers() }
        assertEquals(before, plex.requests.size)
    }

    @Test
    fun `placements carry a member's places through the backend and back onto Jellyfin`() = runBlocking {
        val heat = jf.addMovie("Heat", 1995, 949)
        val show = jf.addSeries("Severance", 2022, 95396, 371980, listOf(1 to 1, 1 to 2))
        val client = signedInClient()
        val user = jf.admin.id
        // Heat is left partway through, at 1,200,000 ms in ticks.
        jf.dataOf(user, heat).positionTicks = 1_200_000L * 10_000
        // The first episode is marked played.
        jf.dataOf(user, jf.episodeId(show, 1, 1)).apply { played = true; playCount = 1; lastPlayed = Instant.now() }
        val index = JellyfinLibraryIndex.build(jf.serverId, client.libraryEntries(kinds), KnownMediaIds())
        // Links the household's own user to the Jellyfin admin.
        val links = listOf(JellyfinMemberLink(core.mediaHousehold.userId, user, "admin"))
        core.start()

        val sync = JellyfinPlacementSync(core.watchProgress)
        val capture = sync.capture(links, core.mediaHousehold.userId, client, index)
        // Capture saves the one in-progress place and reports the owner's in-progress and played
        // titles separately.
        assertEquals(1, capture.saved)
        assertEquals(listOf(949), capture.ownerInProgress.map { it.tmdbId })
        assertEquals(listOf(95396 to 1), capture.ownerPlayed.map { it.tmdbId to it.episode!! })
        // Reading only played entries for the user gives the same single episode.
        val watched = JellyfinWatchedHistory.episodeRecords(client.libraryEntries(kinds, user, playedOnly = true), index, user)
        assertEquals(listOf(95396 to 1), watched.map { it.tmdbId to it.episodeNumber })

        // The place is lost on Jellyfin (a new server), then restored from the backend.
        jf.dataOf(user, heat).positionTicks = 0
        // Restore writes the saved place back onto Jellyfin, counts one move and reports no
        // failures.
        val (tally, failures) = sync.restore(links, client = client, entries = client.libraryEntries(kinds), index = index)
        assertTrue(failures.isEmpty())
        assertEquals(1, tally.moved)
        assertEquals(1_200_000L * 10_000, jf.dataOf(user, heat).positionTicks)
    }

    @Test
    fun `each switch to Jellyfin restores the places saved on the backend again`() = runBlocking {
        val heat = jf.addMovie("Heat", 1995, 949)
        val client = signedInClient()
        val user = jf.admin.id
        core.start()
        val links = listOf(JellyfinMemberLink(core.mediaHousehold.userId, user, "admin"))
        jf.dataOf(user, heat).positionTicks = 1_200_000L * 10_000
        // The place is captured to the backend first and then wiped on Jellyfin.
        JellyfinPlacementSync(core.watchProgress).capture(
            links, core.mediaHousehold.userId, client, JellyfinLibraryIndex.build(jf.serverId, client.libraryEntries(kinds), KnownMediaIds()),
        )
        jf.dataOf(user, heat).positionTicks = 0
        val config = JellyfinConfig(jf.serverId, "Stub Jellyfin", jf.baseUrl)
        // The library's pass restores the place after the first switch and marks the epoch done.
        core.jellyfinSwitch.makeActive(config)
        // A lambda, so each poll reopens the file-backed store and reads the current ledger.
        val ledger = { JellyfinPlacementLedger(core.platform.stores("zallavel.media.jellyfinlibrary")) }
        // Waits until nothing is pending for these links on this server.
        withTimeout(10_000) { while (ledger().pending(links, jf.serverId).isNotEmpty()) delay(20) }
        assertEquals(1_200_000L * 10_000, jf.dataOf(user, heat).positionTicks)

        // Back on Plex the place is lost; a second switch starts a new epoch, so the library's own pass restores it once more.
        ActiveMediaServerSync.set(ActiveMediaServer.Plex(PlexConfig(rig.plex.machineId, null)), core.activeMediaServerClient, core.activeMediaServer)
        // The test waits until the lifecycle is really running Plex before it wipes the place.
        withTimeout(5_000) { while (core.mediaLifecycle.running !is ActiveMediaServer.Plex) delay(20) }
        jf.dataOf(user, heat).positionTicks = 0
        core.jellyfinSwitch.makeActive(config)
        // The test polls the position itself, because the pass for the new switch is what writes
        // the place back.
        withTimeout(10_000) { while (jf.dataOf(user, heat).positionTicks == 0L) delay(20) }
        assertEquals(1_200_000L * 10_000, jf.dataOf(user, heat).positionTicks)
    }
}
