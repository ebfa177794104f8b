/*
 * Tests feedback delivery through FeedbackOutbox on a TmdbDevice, whose form service records each
 * submission and can be made to fail the next one with a given status code. One test follows a bug
 * report carrying a redacted log zip through to the form service. The other covers outcomes and
 * retries: 503 and 502 keep the entry pending, 422 drops it, 429 keeps it, and the backoff grows
 * with the attempt count.
 */
package ai.zallavel.core.feedback

import ai.zallavel.core.tmdb.TmdbDevice
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class FeedbackTest {
    /**
     * payload builds a report with fixed app and device fields. Diagnostics are included only when
     * a log is given, and that log is zipped as zallavel-log.zip.
     */
    private fun payload(message: String, log: String? = null, kind: FeedbackKind = FeedbackKind.BUG) = FeedbackPayload.make(
        FeedbackDraft(kind, message, FeedbackFrequency.entries.first(), "me@example.com", includeDiagnostics = log != null),
        "ZallaVel", "1.0", "42", "macOS 15", "Mac", "en_US", "install-1", "{\"watchFolders\":1}",
        log?.let { "zallavel-log.zip" to FeedbackZip.zip(it) },
    )

    @Test
    fun `feedback with a redacted log reaches the form service`(): Unit = runBlocking {
        TmdbDevice().use { d ->
            val log = FeedbackLogRedaction.redact(
                listOf("Renamed /Users/ana/Movies/Heat (1995)/Heat.mkv", "token=abc123secret"),
                homeDirectory = "/Users/ana", libraryRoots = listOf("/Users/ana/Movies"), knownTitles = listOf("Heat"),
            )
            assertFalse("ana" in log || "Heat" in log)
            val outcome = d.core.feedbackOutbox.submit(payload("It crashed", log))
            assertIs<FeedbackOutcome.Sent>(outcome)
            val got = d.forms.submissions.single()
            assertEquals("zallavel", got.site)
            assertTrue(got.fields.getValue("message").startsWith("It crashed\n\nHow often?"))
            assertEquals("install-1", got.fields["install_id"])
            val (field, name, zip) = got.files.single()
            assertEquals("log" to "zallavel-log.zip", field to name)
            // The zip's first entry is read back and must equal the redacted log exactly.
            val text = ZipInputStream(ByteArrayInputStream(zip)).use { it.nextEntry; it.readBytes().decodeToString() }
            assertEquals(log, text)
            // The reference of a sent report is recorded in recentlySent.
            assertEquals(listOf(outcome.reference), d.core.feedbackOutbox.recentlySent.value)
        }
    }

    @Test
    fun `a server error keeps the entry for a later flush, a refusal drops it`(): Unit = runBlocking {
        TmdbDevice().use { d ->
            val outbox = d.core.feedbackOutbox
            d.forms.failNext(503)
            assertEquals(FeedbackOutcome.RetryLater, outbox.submit(payload("first")))
            assertEquals(1, outbox.pendingCount.value)
            // Not yet due: an unforced flush after a failed retry waits out the backoff.
            d.forms.failNext(502)
            // The forced flush meets the queued 502, so the entry stays. The unforced flush skips
            // it because its backoff has not passed, and the next forced flush sends it.
            outbox.flush(force = true)
            assertEquals(1, outbox.pendingCount.value)
            outbox.flush()
            assertEquals(1, outbox.pendingCount.value)
            outbox.flush(force = true)
            assertEquals(0, outbox.pendingCount.value)
            assertEquals(listOf("first"), d.forms.submissions.map { it.fields["message"]?.substringBefore("\n") })
            // 422 is final.
            assertIs<FeedbackOutcome.Rejected>(outbox.submit(payload("   ", kind = FeedbackKind.entries.first { it != FeedbackKind.BUG })))
            assertEquals(0, outbox.pendingCount.value)
            // 429 is a refusal for now: the entry stays for a later flush.
            d.forms.failNext(429)
            assertIs<FeedbackOutcome.Rejected>(outbox.submit(payload("later")))
            assertEquals(1, outbox.pendingCount.value)
            outbox.flush(force = true)
            assertEquals(0, outbox.pendingCount.value)
            assertEquals("later", d.forms.submissions.last().fields["message"]?.substringBefore("\n"))
            // backoffMillis for attempts 1, 3 and 9 is 30 seconds, 8 minutes and one hour.
            assertEquals(listOf(30_000L, 480_000L, 3_600_000L), listOf(1, 3, 9).map(FeedbackOutbox::backoffMillis))
        }
    }
}
