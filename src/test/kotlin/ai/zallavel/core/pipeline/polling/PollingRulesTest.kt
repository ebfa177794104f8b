/*
 * Exercises the polling service's rule helpers directly on a TestDevice backed by a BackendStub.
 * setClock swaps the service clock for a lambda reading the mutable now, and advance moves it, so
 * each test checks time windows exactly at their edges: zero-result backoff, the Radarr circuit
 * breaker, the stalled-download retry budget, dead-grab bookkeeping, the replacement window and
 * the Jellyfin episode gate. No job runs on its own; each test calls the record and check methods
 * in order and inspects the service's public maps and fields.
 */
package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.media.jellyfin.EpisodePresence
import ai.zallavel.core.rename.StatusPollingServiceSeam
import ai.zallavel.core.startup.TestDevice
import ai.zallavel.stubs.BackendStub
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the polling jobs rest on: backoff, circuit breaker, stall budget, dead grabs, gates. */
class PollingRulesTest {
    /**
     * A new backend and device for each test, since kotlin.test makes a new instance per test
     * method.
     */
    private val backend = BackendStub()
    private val device = TestDevice(backend)
    private val polling: StatusPollingService get() = device.core.statusPolling
    /**
     * A fixed start instant, so every window below is measured from a known point.
     */
    private var now = Instant.parse("2024-01-01T00:00:00Z")

    @BeforeTest
    fun setClock() {
        // The lambda reads now each time it runs, so later calls to advance are seen by the
        // service.
        polling.clock = { now }
    }

    @AfterTest
    fun close() {
        // Closes the device before the backend it talks to.
        device.close()
        backend.close()
    }

    private fun advance(seconds: Long) {
        now = now.plusSeconds(seconds)
    }

    @Test
    fun backoffWaitsLongerAfterEachEmptySearchAndEndsDaily() {
        // Two empty results still leave the key unskipped; the third starts a 300 s wait, which
        // ends exactly at 300 s.
        repeat(2) { polling.recordZeroResult("k") }
        assertFalse(polling.shouldSkipDueToBackoff("k"), "the first three checks run freely")
        polling.recordZeroResult("k")
        assertTrue(polling.shouldSkipDueToBackoff("k"))
        advance(300)
        assertFalse(polling.shouldSkipDueToBackoff("k"), "the third empty result waits 5 minutes")

        // A total rejection waits 8100 s: still skipped at 8099 s, free at 8100 s.
        polling.recordTotalRejectionResult("rejected")
        advance(8099)
        assertTrue(polling.shouldSkipDueToBackoff("rejected"), "a total rejection counts as six empty results")
        advance(1)
        assertFalse(polling.shouldSkipDueToBackoff("rejected"))

        // A timeout waits 900 s straight away, with no free checks first.
        polling.recordTimeoutResult("slow")
        advance(899)
        assertTrue(polling.shouldSkipDueToBackoff("slow"), "a timeout skips the free checks")
        advance(1)
        assertFalse(polling.shouldSkipDueToBackoff("slow"))

        // After 15 empty results the stored count stops at 14 and the wait is a day: still skipped
        // after 23 h, free after 24 h.
        repeat(15) { polling.recordZeroResult("capped") }
        advance(23 * 3600)
        assertTrue(polling.shouldSkipDueToBackoff("capped"))
        advance(3600)
        assertFalse(polling.shouldSkipDueToBackoff("capped"), "at the cap the key is retried once a day")
        assertEquals(14, polling.zeroResultBackoff["capped"]?.count)
    }

    @Test
    fun circuitOpensOnTheThirdFailureAndClosesOnSuccess() {
        // Two failures leave the circuit closed; the third sets it open for 30 s plus up to 30%
        // jitter, which the test checks as the range [30 s, 40 s).
        repeat(2) { polling.recordServiceFailure(polling::radarrConsecutiveFailures, polling::radarrCircuitOpenUntil, "Radarr") }
        assertNull(polling.radarrCircuitOpenUntil)
        polling.recordServiceFailure(polling::radarrConsecutiveFailures, polling::radarrCircuitOpenUntil, "Radarr")
        val until = assertNotNull(polling.radarrCircuitOpenUntil)
        assertTrue(until >= now.plusSeconds(30) && until < now.plusSeconds(40), "30 s plus up to 30% jitter")
        assertTrue(polling.isCircuitOpen(until))
        // A success resets the failure count to 0 and the circuit no longer reads as open.
        polling.recordServiceSuccess(polling::radarrConsecutiveFailures, polling::radarrCircuitOpenUntil)
        assertEquals(0, polling.radarrConsecutiveFailures)
        assertFalse(polling.isCircuitOpen(polling.radarrCircuitOpenUntil))
    }

    @Test
    fun aStalledDownloadSpendsThreeRetriesThenIsRemovedForGood() = runBlocking {
        var deletes = 0
        // Every download below shares this retry key, so they all draw from the same removal
        // budget.
        val retryKey = "radarr-title:Some Movie"
        suspend fun stall(downloadId: String, holdsNothing: Boolean = false) = polling.trackStalledDownload(
            key = "radarr-$downloadId", retryKey = retryKey, progress = 0.0, status = "downloading",
            trackedDownloadStatus = null, trackedDownloadState = null, statusMessages = null,
            filesMovedAway = false, title = "Some Movie", deleteAction = { deletes++; true },
            stalledThresholdOverride = 600.0, downloadId = downloadId, holdsNoDownloadedData = holdsNothing,
        )
        // Trace: the first sighting starts the timer, and 601 s later, over the 600 s threshold,
        // the download is deleted and the budget count becomes 1.
        stall("HASH1")
        assertEquals(0, deletes, "the first sighting only starts the timer")
        advance(601)
        stall("HASH1")
        assertEquals(1, deletes)
        assertEquals(1, polling.stalledRemovalCount[retryKey]?.count)

        // The same dead torrent showing up again in the client spends no retry.
        stall("HASH1")
        advance(601)
        stall("HASH1")
        assertEquals(1, deletes)

        // HASH2 and HASH3 each use one retry, bringing deletes and the budget to 3.
        for (id in listOf("HASH2", "HASH3")) {
            stall(id); advance(601); stall(id)
        }
        assertEquals(3, deletes)
        assertEquals(3, polling.stalledRemovalCount[retryKey]?.count)
        // A fourth stalled download is still deleted, but the budget entry is removed instead of
        // going to 4.
        stall("HASH4"); advance(601); stall("HASH4")
        assertEquals(4, deletes, "the exhausted budget still removes the download")
        assertNull(polling.stalledRemovalCount[retryKey], "and clears the budget instead of searching again")
    }

    @Test
    fun deadGrabsBecomeFailedReleasesUntilTheItemImports() {
        // Marking the same grab twice keeps one title and one GUID in the failed sets but counts
        // two dead grabs; clearFailedReleases drops both records.
        polling.lastGrabbedReleaseTitle = mapOf("ITEM" to "Movie.2020.1080p-GRP")
        polling.lastGrabbedReleaseGUID = mapOf("ITEM" to "guid-1")
        polling.markLastGrabAsFailed("ITEM")
        polling.markLastGrabAsFailed("ITEM")
        assertEquals(setOf("Movie.2020.1080p-GRP"), polling.failedReleaseTitles["ITEM"])
        assertEquals(setOf("guid-1"), polling.failedReleaseGUIDs["ITEM"])
        assertEquals(2, polling.consecutiveDeadGrabs["ITEM"]?.count)
        polling.clearFailedReleases("ITEM")
        assertNull(polling.failedReleaseTitles["ITEM"])
        assertNull(polling.consecutiveDeadGrabs["ITEM"])
    }

    @Test
    fun renameOpensAReGrabWindowForTwelveHours() {
        // Read through the seam's interface. The window is keyed by series id, season and episode:
        // a null id or another episode does not match, and 12 h later the window has closed.
        val seam: StatusPollingServiceSeam = polling
        assertFalse(seam.isReplacementRequested(42, 1, 3))
        seam.suspendPlexGateForReplacement(42, 1, 3)
        assertTrue(seam.isReplacementRequested(42, 1, 3))
        assertFalse(seam.isReplacementRequested(null, 1, 3))
        assertFalse(seam.isReplacementRequested(42, 1, 4))
        advance(12 * 3600)
        assertFalse(seam.isReplacementRequested(42, 1, 3))
    }

    @Test
    fun jellyfinGateHoldsAnUnknownEpisodeForSixHoursAtMost() {
        // Unknown presence is held at 5 h old, given up as notInLibrary at 6 h, and held when
        // there is no start time; Present is inLibrary and a null presence is notInLibrary.
        val unknown = EpisodePresence.Unknown(unnumbered = 2)
        assertEquals(EpisodeGateAnswer.hold, JellyfinEpisodeGate.answer(unknown, now.minusSeconds(5 * 3600), now))
        assertEquals(EpisodeGateAnswer.notInLibrary, JellyfinEpisodeGate.answer(unknown, now.minusSeconds(6 * 3600), now))
        assertEquals(EpisodeGateAnswer.hold, JellyfinEpisodeGate.answer(unknown, null, now))
        assertEquals(EpisodeGateAnswer.inLibrary, JellyfinEpisodeGate.answer(EpisodePresence.Present, null, now))
        assertEquals(EpisodeGateAnswer.notInLibrary, JellyfinEpisodeGate.answer(null, null, now))
    }
}
