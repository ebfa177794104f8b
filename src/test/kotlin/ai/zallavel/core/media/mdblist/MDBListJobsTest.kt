/*
 * Exercises the MDBList service against MDBListStub through a MediaRig. The init block stores the
 * stub's API key and seeds two lists that share one movie. Each test then drives a list sync into
 * the fake Arr, or removes titles from the lists, and reads the stub's state back. Arr records
 * what the sync adds, so added and skipped counts can be checked against the sets it starts with.
 * The rate-limit test builds its own service with a short cooldown, so the circuit can close
 * inside the test's timeout.
 */
package ai.zallavel.core.media.mdblist

import ai.zallavel.core.media.ListSyncArr
import ai.zallavel.core.media.MediaRig
import ai.zallavel.stubs.MDBListStub
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The MDBList list sync and the rate-limit circuit against the MDBList stand-in. */
class MDBListJobsTest {
    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling the others launched on
     * this scope; close cancels the whole scope after every test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val rig = MediaRig(scope)
    private val mdb = rig.mdblist
    /**
     * Both flags are set, and every service call in these tests takes this same connection.
     */
    private val connection = MDBListConnection(isConnected = true, syncEnabled = true)

    init {
        // Saves the stub's key under the account name MDBListService uses, before any test calls
        // the service.
        rig.core.apiKeys.save(MDBListService.API_KEY_ACCOUNT, mdb.apiKey)
        // List 1 holds two movies and one show with a TVDB id. Movie 348 is also in list 2, which
        // is why removing it later reports 2.
        mdb.addList(1, "Watch soon",
            MDBListStub.Entry(949, "Heat", 1995, "movie"),
            MDBListStub.Entry(348, "Alien", 1979, "movie"),
            MDBListStub.Entry(95396, "Severance", 2022, "show", tvdbId = 371980))
        mdb.addList(2, "Classics", MDBListStub.Entry(348, "Alien", 1979, "movie"))
    }

    /**
     * The scope is cancelled before the rig is closed.
     */
    @AfterTest
    fun close() {
        scope.cancel()
        rig.close()
    }

    /** The Radarr/Sonarr side of a list sync: what is there and what was added. */
    private class Arr(val movies: MutableSet<Int>, val series: MutableSet<Int>) : ListSyncArr {
        val addedShows = mutableListOf<Pair<Int, Int>>()
        override fun radarrReady() = true
        override fun sonarrReady() = true
        /**
         * toSet hands the sync a copy, so titles added during the pass do not change a set it has
         * already read.
         */
        override suspend fun fetchAllMovieTmdbIds() = movies.toSet()
        override suspend fun fetchAllSeriesTvdbIds() = series.toSet()
        override suspend fun addMovie(tmdbId: Int) { movies += tmdbId }
        override suspend fun detectAnime(tmdbId: Int): Boolean? = false
        /**
         * Records the TVDB id as present and the TMDB-to-TVDB pair as added, then returns the new
         * size of the series set.
         */
        override suspend fun addSeries(tmdbId: Int, tvdbId: Int, isAnime: Boolean, expectedTitle: String?): Int {
            series += tvdbId
            addedShows += tmdbId to tvdbId
            return series.size
        }
    }

    @Test
    fun `lists sync new titles to the Arrs and a title is removed from every list`() = runBlocking {
        val service = rig.core.mdblist
        // 949 is already present, so it is skipped. 348 is added once even though it is in both
        // lists. The show 95396 is added under TVDB 371980.
        val arr = Arr(mutableSetOf(949), mutableSetOf())
        val result = service.syncListsToArr(connection, arr, null)
        assertEquals(1, result.moviesAdded)
        assertEquals(1, result.moviesSkipped)
        assertEquals(1, result.showsAdded)
        assertEquals(setOf(949, 348), arr.movies)
        assertEquals(listOf(95396 to 371980), arr.addedShows)

        // 348 is in both lists, so the first removal returns 2. A second removal finds nothing
        // left and returns 0.
        assertEquals(2, service.removeItemFromAllLists(connection, 348, "movie"))
        assertTrue(mdb.lists.values.none { list -> list.entries.any { it.tmdbId == 348 } })
        assertEquals(0, service.removeItemFromAllLists(connection, 348, "movie"))
    }

    @Test
    fun `a title dismissed on this device is not added back by the list sync`() = runBlocking {
        // The dismissal is recorded before the sync runs, so 348 is left out. The show's TVDB id
        // is already in the series set.
        rig.core.deviceStateManager.dismissSyncItem(348, "movie")
        val arr = Arr(mutableSetOf(949), mutableSetOf(371980))
        assertEquals(0, rig.core.mdblist.syncListsToArr(connection, arr, null).moviesAdded)
        assertEquals(setOf(949), arr.movies)
    }

    @Test
    fun `a 429 opens the circuit, removals wait, and the cooldown closes it`() = runBlocking {
        // A separate service with a 0.3 s cooldown and its own in-memory failure memory, pointed
        // at the stub's base URL.
        val service = MDBListService(
            rig.core.mediaHttp, rig.core.apiKeys,
            ai.zallavel.core.media.SyncAddFailureMemory(ai.zallavel.core.startup.MemoryKeyValueStore()), scope,
            baseUrl = mdb.baseUrl, rateLimitCooldownSeconds = 0.3,
        )
        // The stub answers the next single call with a rate limit.
        mdb.rateLimitedCalls = 1
        assertEquals(0, service.removeItemFromAllLists(connection, 949, "movie"))
        assertTrue(service.rateLimitCircuitOpen)
        assertTrue(service.isRateLimitedFlow.value)
        // While the circuit is open, a removal sends nothing, so the stub's request count stays
        // the same.
        val before = mdb.requests.size
        assertEquals(0, service.removeItemFromAllLists(connection, 949, "movie"))
        assertEquals(before, mdb.requests.size)

        // Polls every 20 ms for up to 5 s until the cooldown closes the circuit.
        withTimeout(5_000) { while (service.rateLimitCircuitOpen) delay(20) }
        assertFalse(service.isRateLimitedFlow.value)
        // 949 is only in list 1, so once the circuit has closed the removal returns 1.
        assertEquals(1, service.removeItemFromAllLists(connection, 949, "movie"))
    }
}
