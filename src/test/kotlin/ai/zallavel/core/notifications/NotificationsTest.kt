/*
 * Tests the notification center and the daily-highlight scheduler on a TmdbDevice whose notifier
 * is a Recorder that keeps every posted title and body. The first two tests build schedulers by
 * hand with the highlight time set to 00:00, start them, then poll their schedulerState flow until
 * it reaches SENT_TODAY or RETRY_PENDING, each wait bounded by withTimeout. Source decides the
 * outcome: its owner and plex flags and its HighlightContent select whether a scheduler stops,
 * retries or posts. The last test uses the started device's own dailyHighlight and real rename
 * history instead of a Source.
 */
package ai.zallavel.core.notifications

import ai.zallavel.core.server.RenameHistoryEntry
import ai.zallavel.core.startup.MemoryKeyValueStore
import ai.zallavel.core.tmdb.TmdbDevice
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class NotificationsTest {
    /** Records the titles and bodies the library posts. */
    private class Recorder(var status: NotificationAuthorization = NotificationAuthorization.AUTHORIZED) : Notifier {
        /**
         * Synchronized lists, because posts can come from scheduler coroutines on other threads
         * while the test reads; the asserts copy them with toList() before comparing.
         */
        val bodies: MutableList<String> = Collections.synchronizedList(ArrayList())
        val titles: MutableList<String> = Collections.synchronizedList(ArrayList())
        override fun authorization() = status
        /**
         * Adding to these lists returns true, so each post records exactly one title and one body
         * in step; id, sound and category are not kept.
         */
        override fun post(id: String, title: String, body: String, sound: Boolean, category: String) = titles.add(title) && bodies.add(body)
    }

    /** A highlight source as the household owner's would answer. */
    private class Source(var owner: Boolean = true, var plex: Boolean = true, var content: HighlightContent) : DailyHighlightSource {
        /**
         * Holds the last hour and minute passed to pushTime, and stays null until pushTime is
         * called.
         */
        var pushed: Pair<Int, Int>? = null
        /**
         * Always answers null, so no server-side highlight time is offered.
         */
        override suspend fun fetchServerTime(): ServerHighlightTime? = null
        override fun isHouseholdOwner() = owner
        override fun isPlexConnected() = plex
        override suspend fun pushTime(hour: Int, minute: Int): Double? { pushed = hour to minute; return null }
        override suspend fun prepare(): HighlightContent = content
    }

    @Test
    fun `notification center honours the toggles and the daily highlight fires once at its time`(): Unit = runBlocking {
        val notifier = Recorder()
        TmdbDevice(notifier).use { d ->
            val center = d.core.notificationCenter
            val settings = d.core.settingsStore
            // With every toggle at its default, send returns true and the body "done" is recorded.
            assertTrue(center.send("t", "done", NotificationCenterService.NotificationType.SUCCESS))
            settings.notifyOnSuccess = false
            // Turning off notifyOnSuccess makes send return false and record nothing, so "hidden"
            // never shows up in the bodies.
            assertFalse(center.send("t", "hidden", NotificationCenterService.NotificationType.SUCCESS))
            // Progress ignores the per-type toggles but not the master switch.
            center.sendProgress(3, 10)
            settings.notificationsEnabled = false
            center.sendProgress(5, 10)
            // The 3-of-10 progress is posted; the 5-of-10 one is dropped because the master switch
            // is off by then, so only two bodies exist.
            assertEquals(listOf("done", "25% complete (3 of 10 files)"), notifier.bodies.toList())
            // Each notification carries its sender's title.
            assertEquals(listOf("t", "Processing Files"), notifier.titles.toList())

            settings.notificationsEnabled = true
            settings.dailyHighlightEnabled = true
            settings.dailyHighlightHour = 0
            settings.dailyHighlightMinute = 0
            // Counts calls to the callback handed to HighlightContent.Ready; the asserts use it to
            // tell how many times a scheduler actually delivered the highlight.
            var saved = 0
            val source = Source(content = HighlightContent.Ready("🍿 Heat was added to your library today!") { saved++ })
            // A fresh store holds no last-sent date, so nothing marks today as already done.
            val state = MemoryKeyValueStore()
            val scheduler = DailyHighlightScheduler(d.scope, settings, center, state, source)
            scheduler.start()
            // Checks every 10 ms for up to 3 seconds; the 00:00 time set above is what the test
            // relies on to make the highlight fire right away.
            withTimeout(3_000) { while (scheduler.schedulerState.value != DailyHighlightScheduler.SchedulerState.SENT_TODAY) delay(10) }
            assertEquals("🍿 Heat was added to your library today!", notifier.bodies.last())
            assertEquals(1, saved)
            // After sending, the description is today's date as the scheduler formats it.
            assertEquals(DailyHighlightScheduler.todayDateString(), scheduler.lastSentDateDescription)
            // Started again the same day, it does not send twice.
            scheduler.start()
            // The second start reuses the same state store, so after 100 ms the callback count
            // must still be 1.
            delay(100)
            assertEquals(1, saved)
            scheduler.stop()

            // Started with the feature off, it begins polling once the feature is turned on.
            settings.dailyHighlightEnabled = false
            // A new empty store, so the earlier send does not block this one; the shared Source
            // makes saved go from 1 to 2.
            val late = DailyHighlightScheduler(d.scope, settings, center, MemoryKeyValueStore(), source)
            late.start()
            // With the feature off, start leaves the scheduler STOPPED right away; the next lines
            // show it still reacts when the setting is turned on.
            assertEquals(DailyHighlightScheduler.SchedulerState.STOPPED, late.schedulerState.value)
            settings.dailyHighlightEnabled = true
            withTimeout(3_000) { while (late.schedulerState.value != DailyHighlightScheduler.SchedulerState.SENT_TODAY) delay(10) }
            assertEquals(2, saved)
            late.stop()
        }
    }

    @Test
    fun `highlight is stopped for a member and retried later when Plex is away or the fetch fails`(): Unit = runBlocking {
        TmdbDevice(Recorder()).use { d ->
            val settings = d.core.settingsStore
            settings.dailyHighlightEnabled = true
            settings.dailyHighlightHour = 0
            settings.dailyHighlightMinute = 0
            // A Source that is not the household owner makes start end in STOPPED at once.
            val member = DailyHighlightScheduler(d.scope, settings, d.core.notificationCenter, MemoryKeyValueStore(),
                Source(owner = false, content = HighlightContent.NothingNew("quiet")))
            member.start()
            assertEquals(DailyHighlightScheduler.SchedulerState.STOPPED, member.schedulerState.value)
            // Plex being away and a failed fetch each lead to RETRY_PENDING, and since nothing was
            // sent the description stays "Never".
            for (source in listOf(Source(plex = false, content = HighlightContent.NothingNew("quiet")),
                Source(content = HighlightContent.FetchFailed("offline")))) {
                val scheduler = DailyHighlightScheduler(d.scope, settings, d.core.notificationCenter, MemoryKeyValueStore(), source)
                scheduler.start()
                withTimeout(3_000) { while (scheduler.schedulerState.value != DailyHighlightScheduler.SchedulerState.RETRY_PENDING) delay(10) }
                assertEquals("Never", scheduler.lastSentDateDescription)
                scheduler.stop()
            }
        }
    }

    @Test
    fun `the start's daily highlight summarises today's renames from the backend once`(): Unit = runBlocking {
        val notifier = Recorder()
        // start() runs the device's startup, so dailyHighlight reads real rename history from the
        // backend stub.
        TmdbDevice(notifier).start().use { d ->
            d.core.renameHistory.save(RenameHistoryEntry(
                originalFileName = "heat.1995.mkv", renamedFileName = "Heat (1995).mkv", sourcePath = "/in/heat.1995.mkv",
                destinationPath = "/movies/Heat (1995)/Heat (1995).mkv", mediaType = "movie", tmdbId = 949,
            ))
            d.core.settingsStore.dailyHighlightEnabled = true
            d.core.dailyHighlight.triggerNow()
            // Waits up to 5 seconds for the first post, checking every 20 ms.
            withTimeout(5_000) { while (notifier.bodies.isEmpty()) delay(20) }
            assertTrue(notifier.bodies.single().contains("Heat"), notifier.bodies.single())
            // The shown entry is recorded, so a second run finds nothing new to post.
            delay(200)
            d.core.dailyHighlight.triggerNow()
            delay(500)
            assertEquals(1, notifier.bodies.size)
        }
    }
}
