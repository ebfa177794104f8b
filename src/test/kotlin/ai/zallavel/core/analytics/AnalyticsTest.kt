/*
 * Tests the analytics manager's event queue against a backend stub. Events stay queued until a
 * flush, then go out in order with a hashed client id and a scrubbed error message; final
 * filenames go on a separate report, and opting out stops later sends. The other tests make the
 * stub fail the batch endpoint a set number of times to check batch size, keep-or-drop handling
 * and back-off. Each test starts a fresh device inside use, so queue and stub state never carry
 * over between tests.
 */
package ai.zallavel.core.analytics

import ai.zallavel.core.tmdb.TmdbDevice
import ai.zallavel.stubs.analyticsEvents
import ai.zallavel.stubs.reportedFilenames
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class AnalyticsTest {
    @Test
    fun `events are batched to the backend with a hashed install id, filenames go on their own`(): Unit = runBlocking {
        TmdbDevice().use { d ->
            val analytics = d.start().core.analytics
            analytics.reportSearchUsed(4, 2)
            analytics.reportError(IllegalStateException("failed for /Users/ana/Movies/x.mkv"), "rename")
            // Reporting only queues: nothing reaches the backend until flushEventQueue is called.
            assertTrue(d.backend.analyticsEvents().isEmpty())
            analytics.flushEventQueue()
            val sent = d.backend.analyticsEvents()
            assertEquals(listOf("search_used", "error_occurred"), sent.map { it.getString("event") })
            // The expected value is built with the manager's own sha256Hex, so the check proves
            // the raw client id is never sent.
            assertEquals(AnalyticsManager.sha256Hex(d.core.clientInfo.clientId), sent.first().getString("client_id"))
            // The error text held a home-folder path, and the user segment of that path must not
            // reach the sent properties.
            assertTrue("ana" !in sent[1].getJSONObject("properties").getString("error_message"))
            // Filenames are read through reportedFilenames rather than analyticsEvents, so they
            // travel on their own endpoint.
            analytics.reportFinalFilenames(listOf("heat.1995.mkv" to "Heat (1995).mkv"))
            assertEquals("Heat (1995).mkv", d.backend.reportedFilenames().single().getString("final_filename"))
            d.core.settingsStore.analyticsEnabled = false
            analytics.reportLaunch()
            analytics.flushEventQueue()
            // With analytics turned off, the launch report and another flush must leave the count
            // at the two earlier events.
            assertEquals(2, sent.size)
        }
    }

    @Test
    fun `a full batch flushes at once, a failed batch is kept and a refused one dropped`(): Unit = runBlocking {
        TmdbDevice().use { d ->
            val analytics = d.start().core.analytics
            // Queuing exactly BATCH_MAX_SIZE events sends them with no flush call, which the next
            // line checks.
            repeat(AnalyticsManager.BATCH_MAX_SIZE) { analytics.reportTabNavigation("a", "b$it") }
            assertEquals(AnalyticsManager.BATCH_MAX_SIZE, d.backend.analyticsEvents().size)
            d.backend.analyticsEvents().clear()
            // A 503 on the next batch POST must keep the undo event, so the second flush delivers
            // it.
            d.backend.failNext("POST", "v1/analytics/batch", 503)
            analytics.reportUndo()
            analytics.flushEventQueue()
            assertTrue(d.backend.analyticsEvents().isEmpty())
            analytics.flushEventQueue()
            assertEquals(listOf("undo_performed"), d.backend.analyticsEvents().map { it.getString("event") })
            // A 400 counts as a refusal: that undo is dropped, so two flushes still leave only the
            // earlier event.
            d.backend.failNext("POST", "v1/analytics/batch", 400)
            analytics.reportUndo()
            analytics.flushEventQueue()
            analytics.flushEventQueue()
            assertEquals(1, d.backend.analyticsEvents().size)
        }
    }

    @Test
    fun `after three straight failures the queue backs off instead of trying every flush`(): Unit = runBlocking {
        TmdbDevice().use { d ->
            val analytics = d.start().core.analytics
            // Twenty failures are more than the test can use, so every attempt fails; ten flushes
            // must still produce only three POSTs.
            d.backend.failNext("POST", "v1/analytics/batch", 503, times = 20)
            analytics.reportUndo()
            repeat(10) { analytics.flushEventQueue() }
            // The stub records each request as "METHOD path", so counting exact strings gives the
            // number of batch attempts.
            val attempts = d.backend.requests.count { it == "POST v1/analytics/batch" }
            assertEquals(3, attempts)
        }
    }
}
