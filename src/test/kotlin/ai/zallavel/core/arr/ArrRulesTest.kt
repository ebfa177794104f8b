/*
 * Checks the rules the arr jobs rest on, partly on plain values and partly against an arr stub
 * whose queue rows are edited in place before each fetch. Queue removal is refused for an
 * importing row and for a row sharing its download, unless the caller vouches for the siblings. A
 * download whose only video-like file is an executable is removed even mid-import, and a grab is
 * repeated only when the connection failed. Release filters, the stall ledger's thirty-day window,
 * the naming fallback and the unimportable-download verdicts are checked as plain values.
 */
package ai.zallavel.core.arr

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray

/** The rules the Arr jobs rest on: queue-removal safety, fake releases, grabs, filters, naming, ledgers. */
class ArrRulesTest {

    @Test
    fun `queue removal refuses imports in flight and shared downloads`() = runBlocking<Unit> {
        RadarrRig().use { rig ->
            rig.stub.offerRelease(1, "Film.One.2020.1080p-GRP")
            rig.stub.offerRelease(2, "Film.Two.2020.1080p-GRP")
            rig.add(1, "Film One", 2020, monitored = true)
            rig.add(2, "Film Two", 2020, monitored = true)
            // These are the stub's live row objects, so the puts below change what the next
            // fetchQueue returns.
            val rows = rig.stub.queue.rows.values.toList()

            // Importing: removing now would lose the file.
            rows[0].put("trackedDownloadState", "importing").put("status", "completed").put("sizeleft", 0)
            // An importing, completed row with nothing left to download: deleteQueueItem must
            // return false.
            val importing = rig.service.fetchQueue(rig.connection).single { it.id == rows[0].getInt("id") }
            assertFalse(rig.service.deleteQueueItem(importing, rig.connection))

            // Two films in one download: untracking one aborts the other.
            rows[0].put("trackedDownloadState", "downloading").put("status", "downloading").put("sizeleft", rows[0].getLong("size"))
            // Copying one row's downloadId onto the other turns the two films into a single shared
            // download.
            rows[1].put("downloadId", rows[0].getString("downloadId"))
            val shared = rig.service.fetchQueue(rig.connection).single { it.id == rows[1].getInt("id") }
            assertFalse(rig.service.deleteQueueItem(shared, rig.connection))
            // Both rows are still present, so the refusal sent no delete at all.
            assertEquals(2, rig.stub.queue.rows.size)
            // Allowed once every sibling holds no data.
            assertTrue(rig.service.deleteQueueItem(shared, rig.connection, sharedDownload = SharedDownloadRemoval.EVERY_SIBLING_HOLDS_NO_DATA))
            assertEquals(1, rig.stub.queue.rows.size)
        }
    }

    @Test
    fun `a fake executable release is removed from the client even while importing`() = runBlocking<Unit> {
        val folder = Files.createTempDirectory("download").toFile()
        try {
            // An executable named like a video, plus a text file; inspect returns the executable's
            // name and holdsVideo is false.
            folder.resolve("Film.2020.1080p.mkv.exe").writeText("MZ")
            folder.resolve("readme.txt").writeText("run me")
            assertEquals("Film.2020.1080p.mkv.exe", FakeRelease.inspect(folder.path))
            assertFalse(FakeRelease.holdsVideo(folder.path))
            // With no folder, there is no finding.
            assertNull(FakeRelease.inspect(null))

            RadarrRig().use { rig ->
                rig.stub.offerRelease(3, "Film.2020.1080p-FAKE")
                rig.add(3, "Film", 2020, monitored = true)
                rig.stub.queue.rows.values.single().put("trackedDownloadState", "importing").put("status", "completed")
                    .put("sizeleft", 0).put("outputPath", folder.path)
                val row = rig.service.fetchQueue(rig.connection).single()
                // Although this row is importing, it is removed, and the request both removes it
                // from the client and blocklists it.
                assertTrue(rig.service.deleteQueueItem(row, rig.connection))
                assertTrue(rig.stub.requests.any { it.startsWith("DELETE /api/v3/queue/") && "removeFromClient=true" in it && "blocklist=true" in it })
            }

            // A real video beside a stray installer is not a fake.
            folder.resolve("Film.2020.1080p.mkv").writeText("video")
            // Once a real .mkv sits beside the executable, inspect gives null and holdsVideo is
            // true.
            assertNull(FakeRelease.inspect(folder.path))
            assertTrue(FakeRelease.holdsVideo(folder.path))
        } finally {
            folder.deleteRecursively()
        }
    }

    @Test
    fun `a grab is repeated only when it never reached the server`() = runBlocking<Unit> {
        // A refused connection never reached the server, so it may be repeated; a read timeout may
        // have, so it is not.
        assertTrue(grabWasNeverDelivered(ConnectException("refused")))
        assertFalse(grabWasNeverDelivered(SocketTimeoutException("read timed out")))
        RadarrRig().use { rig ->
            val guid = rig.stub.offerRelease(4, "Film.Four.2021.1080p-GRP")
            val id = rig.add(4, "Film Four", 2021)
            rig.stub.failNext("POST", "release", 500, "indexer down")
            // A 500 surfaces as GrabFailed carrying the status, and only one POST is made, so
            // server errors are not retried.
            val error = assertFailsWith<IntegrationError.GrabFailed> { rig.service.grabRelease(guid, 1, id, rig.connection) }
            assertEquals(500, error.statusCode)
            assertEquals(1, rig.stub.requests.count { it == "POST /api/v3/release" })
        }
    }

    @Test
    fun `release filtering, rejections and the language wait`() {
        // Builds a release from minimal JSON; rejected is true whenever any rejection text is
        // given.
        fun release(title: String, rejections: List<String> = emptyList()) = RadarrRelease.fromJson(
            org.json.JSONObject().put("guid", title).put("title", title).put("indexerId", 1)
                .put("rejected", rejections.isNotEmpty()).put("rejections", JSONArray(rejections)),
        )
        val english = listOf(release("Film.2020.1080p.WEB-DL"), release("Film.2020.720p.HDTV"), release("Other.2019.1080p"))
        val relevant = { r: RadarrRelease -> r.title?.startsWith("Film") == true }
        // Two relevant releases, none marked MULTi, give 2; adding a MULTi release, or having no
        // relevant releases, gives null.
        assertEquals(2, RadarrGrabRejection.languageWait(english, relevant))
        assertNull(RadarrGrabRejection.languageWait(english + release("Film.2020.MULTi.Audio.1080p"), relevant))
        assertNull(RadarrGrabRejection.languageWait(english, { false }))
        assertEquals(RadarrGrabRejection.UNIDENTIFIED, RadarrGrabRejection.displayOrder.first())

        assertTrue(release("Film.2020.1080p", listOf("Quality is below cutoff")).rejected)
        // True when every entry with that download id points to one episode, duplicates included;
        // false for episodes 10 and 12, and false for a null id.
        assertTrue(FailedDownloadSearch.coversOneEpisode("dl1", listOf("dl1" to 10, "dl1" to 10, "dl2" to 11)))
        assertFalse(FailedDownloadSearch.coversOneEpisode("dl1", listOf("dl1" to 10, "dl1" to 12)))
        assertFalse(FailedDownloadSearch.coversOneEpisode(null, listOf(null to 10)))
    }

    @Test
    fun `naming scheme turns renaming off for a template the arr cannot express`() {
        // Both episode templates carry S{s}E{e}, so nothing is reported as unexpressible.
        val fine = ArrNamingScheme.formats("{Title} ({Year})", "{Series Title} - S{s}E{e}", "{Series Title} - S{s}E{e}", emptyList())
        assertTrue(fine.unexpressibleEpisodes.isEmpty())
        val noEpisode = ArrNamingScheme.formats("{Title} ({Year})", "{Series Title} - {Episode Title}", "{Series Title} - S{s}E{e}", emptyList())
        // The series template has no season or episode token, so exactly one entry comes back,
        // prefixed "TV:".
        assertTrue(noEpisode.unexpressibleEpisodes.single().startsWith("TV:"))
        val rename = ArrNamingScheme.sonarrFields(noEpisode, watcherFiles = false).single { it.key == "renameEpisodes" }
        // For that scheme, the Sonarr fields want renameEpisodes off.
        assertEquals(ArrJSONValue.Bool(false), rename.wanted)
    }

    @Test
    fun `stall ledger keeps a removal for thirty days`() {
        val t0 = Instant.parse("2026-01-01T00:00:00Z")
        // The key is recorded with spaces and upper case, yet "abc123" finds it: it is kept on day
        // 29, gone on day 30, and pruned at day 30.
        val ledger = StallLedger.recording(emptyMap(), " ABC123 ", t0)
        assertTrue(StallLedger.contains(ledger, "abc123", t0.plus(Duration.ofDays(29))))
        assertFalse(StallLedger.contains(ledger, "abc123", t0.plus(Duration.ofDays(30))))
        assertTrue(StallLedger.pruned(ledger, t0.plus(Duration.ofDays(30))).isEmpty())
        // A blank key leaves the ledger unchanged.
        assertEquals(ledger, StallLedger.recording(ledger, "  ", t0))
        // Worked example: null, "K" and "Show.Name - S01" give "item:k|show name s01", lowercased,
        // with dots turned to spaces and the hyphen dropped.
        assertEquals("item:k|show name s01", StallLedger.identity(null, "K", "Show.Name - S01"))
    }

    @Test
    fun `an unimportable download is replaced only when nothing in it can be kept`() {
        // Builds a completed row with nothing left to download and one status message, by default
        // the no-eligible-files one.
        fun row(state: String, message: String = "No files found are eligible for import in /dl/x") = RadarrQueueItem.fromJson(
            org.json.JSONObject().put("id", 1).put("status", "completed").put("trackedDownloadState", state)
                .put("size", 100).put("sizeleft", 0)
                .put("statusMessages", JSONArray().put(org.json.JSONObject().put("title", "x").put("messages", JSONArray().put(message)))),
        )!!
        val stuck = row("importPending")
        // Stuck, not in the library and holding no video gives REPLACE; already in the library
        // gives UNTRACK_ROW; any video in the folder gives LEAVE.
        assertEquals(UnimportableDownload.Verdict.REPLACE, UnimportableDownload.verdict(stuck, inLibrary = false, holdsVideo = false))
        assertEquals(UnimportableDownload.Verdict.UNTRACK_ROW, UnimportableDownload.verdict(stuck, inLibrary = true, holdsVideo = true))
        assertEquals(UnimportableDownload.Verdict.LEAVE, UnimportableDownload.verdict(stuck, inLibrary = false, holdsVideo = true))
        // A row still importing is left even when the title is in the library, and so is one whose
        // message is not the no-eligible-files text.
        assertEquals(UnimportableDownload.Verdict.LEAVE, UnimportableDownload.verdict(row("importing"), inLibrary = true, holdsVideo = false))
        assertEquals(UnimportableDownload.Verdict.LEAVE, UnimportableDownload.verdict(row("importPending", "Sample"), inLibrary = false, holdsVideo = false))
    }
}
