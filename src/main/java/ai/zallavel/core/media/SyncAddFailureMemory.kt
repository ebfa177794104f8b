/*
 * Keeps a JSON map, stored under one key of a KeyValueStore, from TVDb id to the epoch seconds of
 * that id's last title-mismatch add failure, so repeat reports are held back for seven days.
 * errorToReport records failures and builds the message, shouldSkip checks the window, and clear
 * removes an id. All three hold the same lock because each reads or rewrites the whole stored map.
 */
package ai.zallavel.core.media

import ai.zallavel.core.arr.IntegrationError
import ai.zallavel.core.identity.KeyValueStore

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import org.json.JSONObject

/** Remembers title-mismatch add failures per TVDb id so they are not retried until the interval has passed. */
class SyncAddFailureMemory(
    private val store: KeyValueStore,
    private val key: String = "OrgoSyncPermanentAddFailuresV1",
) {
    private val lock = Any()

    companion object {
        const val RETRY_INTERVAL_SECONDS: Double = 7.0 * 24 * 60 * 60
        private val DATE: DateTimeFormatter =
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    }

    /**
     * Any other error type returns the base text and is not recorded. A mismatch still inside its
     * window returns null. Otherwise the id is stamped with now, so a failure at second 0
     * suppresses reports until now − last reaches 604,800.
     */
    fun errorToReport(error: Throwable, tvdbId: Int, title: String, now: Instant = Instant.now()): String? {
        return synchronized(lock) {
            val base = "$title (TVDb $tvdbId): ${error.localizedDescriptionText()}"
            if (error !is IntegrationError.TitleMismatch) return base
            // shouldSkip takes the same lock again, which JVM monitors allow for the thread that
            // already holds it.
            if (shouldSkip(tvdbId, now)) return null
            setFailures(getFailures() + (tvdbId.toString() to now.epochSeconds()))
            val retry = DATE.format(now.plusSeconds(RETRY_INTERVAL_SECONDS.toLong()).atZone(ZoneId.systemDefault()))
            "$base Not retrying until $retry."
        }
    }

    fun shouldSkip(tvdbId: Int, now: Instant = Instant.now()): Boolean {
        return synchronized(lock) {
            val last = getFailures()[tvdbId.toString()] ?: return false
            now.epochSeconds() - last < RETRY_INTERVAL_SECONDS
        }
    }

    fun clear(tvdbId: Int) {
        synchronized(lock) {
            val current = getFailures()
            if (tvdbId.toString() !in current) return
            setFailures(current - tvdbId.toString())
        }
    }

    private fun getFailures(): Map<String, Double> {
        val raw = store.getString(key, null) ?: return emptyMap()
        // Unparseable stored text or non-numeric entries are treated as absent instead of
        // throwing.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        return json.keys().asSequence().mapNotNull { k ->
            val v = json.optDouble(k)
            if (v.isNaN()) null else k to v
        }.toMap()
    }

    private fun setFailures(value: Map<String, Double>) {
        // Rewrites the entire map on every change, so callers must pass the full merged map.
        store.edit().putString(key, JSONObject().apply {
            value.forEach { (k, v) -> put(k, BigDecimal.valueOf(v)) }
        }.toString()).commit()
    }

    private fun Instant.epochSeconds(): Double = toEpochMilli() / 1000.0
}
