package ai.zallavel.core.analytics

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.ServerTransport
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ordered, loss-tolerant batch queue for `v1/analytics/batch`.
 *
 * Events leave in the order they were queued: one queue, one flush path,
 * one network write at a time.
 *
 * Drop policy: the queue is bounded at [BATCH_MAX_SIZE] and drops the
 * OLDEST entries first, and every failure path debug-logs.
 *
 * Failure recovery is outcome-encoded, not exception-typed: [send] returns an
 * explicit [Outcome] and the caller acts on *that* (on `Failed` it puts the
 * batch back in front of the queue so a transient offline window doesn't drop
 * telemetry).
 */
internal class AnalyticsBatchQueue(
    private val transport: ServerTransport,
) {
    /** Result of one delivery attempt. */
    enum class Outcome { Sent, Refused, Failed }

    private val lock = Mutex()
    private val sendLock = Mutex()
    private val events = mutableListOf<JSONObject>()
    private var consecutiveServerFailures = 0

    /** Queue one already-shaped event; flushes inline once the batch fills
     *  so a burst of events can't grow the queue unbounded between flushes. */
    suspend fun add(event: JSONObject) {
        val full = lock.withLock {
            events.add(event)
            // Only one event is added per call, so this drops at most the single oldest entry.
            while (events.size > BATCH_MAX_SIZE) events.removeAt(0)
            events.size >= BATCH_MAX_SIZE
        }
        // Flush runs outside the lock because flush takes the lock itself.
        if (full) flush()
    }

    /** One batch attempt. The [sendLock] makes this safe to call concurrently:
     *  overlapping flushes serialize, so only one network write runs at a time.
     *
     *  Three outcomes, one treatment each:
     *  - sent         → counter reset, batch discarded
     *  - failed (transient, or 401 / 408 / 429) → counter bumped, batch re-queued
     *  - refused (other 4xx) → counter reset, batch discarded
     *  Queue-read and counter-write happen under the lock; the network round-trip does
     *  not. */
    suspend fun flush(): Unit = sendLock.withLock {
        val batch = lock.withLock {
            // The return leaves flush entirely. withLock is inline, so the lock is still released.
            if (events.isEmpty()) return
            if (consecutiveServerFailures > 2) {
                // Backoff applies only after three straight failures. With the counter at 3:
                // min(30 * 8, 3600) = 240, the counter becomes 4, and 4 % 8 != 0 skips the
                // attempt. Skipped attempts also advance the counter, so one attempt in eight
                // proceeds. From 6 failures on, the shift caps backoff at 1920.
                val backoff = min(30.0 * (1 shl min(consecutiveServerFailures, 6)), 3600.0)
                consecutiveServerFailures++
                if (consecutiveServerFailures % max((backoff / 30.0).toInt(), 2) != 0) return // skip this attempt while backing off
            }
            // Copy the queue, then clear it under the lock. Events added during the send then
            // queue behind this batch.
            events.toList().also { events.clear() }
        }
        val payload = JSONObject().put("events", JSONArray(batch)).put("batch_size", batch.size)
        when (send(BATCH_PATH, payload)) {
            // A refusal resets the counter too. The batch is already out of the queue, so it is
            // gone.
            Outcome.Sent, Outcome.Refused -> lock.withLock { consecutiveServerFailures = 0 }
            Outcome.Failed -> lock.withLock {
                consecutiveServerFailures++ // powers the backoff pacing above
                // Re-queue at the front so a transient outage can't reorder telemetry,
                // bounded to BATCH_MAX_SIZE by dropping the oldest rows.
                val kept = (batch + events).takeLast(BATCH_MAX_SIZE)
                // A failed batch goes in front of any newer events. When the total exceeds 25, the
                // oldest rows are dropped first.
                events.clear(); events.addAll(kept)
            }
        }
    }

    /** Single delivery attempt, reporting [Outcome]. */
    suspend fun send(path: String, payload: JSONObject): Outcome = try {
        val response = transport.perform(
            "POST", path, label = "Analytics", maxAttempts = 1, jsonBody = payload.toString(),
        )
        if (response.isSuccess) {
            Outcome.Sent
        } else {
            // Breadcrumb the HTTP status so a missing batch can be traced to its reply.
            AppLogger.debug("[Analytics] $path answered HTTP ${response.status}")
            // A 4xx that retrying can't fix is a refusal (discard), not a transient failure.
            if (response.status in CLIENT_ERRORS && response.status !in RETRYABLE_CLIENT_ERRORS) {
                Outcome.Refused
            } else {
                Outcome.Failed
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the caller's coroutine stops, instead of being reported as
        // Failed and re-queued.
        throw e // never swallow coroutine cancellation
    } catch (e: Exception) {
        AppLogger.debug("[Analytics] $path not sent: ${e.message}")
        Outcome.Failed
    }

    internal suspend fun queuedCount(): Int = lock.withLock { events.size }

    companion object {
        const val BATCH_PATH = "v1/analytics/batch"
        const val BATCH_MAX_SIZE = 25
        private val CLIENT_ERRORS = 400..499
        private val RETRYABLE_CLIENT_ERRORS = setOf(401, 408, 429)
    }
}
