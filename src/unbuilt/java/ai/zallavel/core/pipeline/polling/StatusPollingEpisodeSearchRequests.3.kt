package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.getEpochSeconds
import java.time.Instant
import org.json.JSONObject

fun StatusPollingService.reportStallFollowUpIdleOnce(why: String) {
    // Logs at most once while the flag stays set.
    if (stallFollowUpIdleReported) return
    stallFollowUpIdleReported = true
    AppLogger.info("Stall follow-up: nothing searched — $why")
}

/**
 * The "last searched" time per key for the stall follow-up, stored in defaults as a JSON
 * object of epoch seconds. Unreadable JSON or any non-numeric value yields an empty map.
 */
var StatusPollingService.stallFollowUpLastSearched: Map<String, java.time.Instant>
    get() {
        val stored = defaults.getString("stallFollowUpLastSearched", null) ?: return emptyMap()
        val raw = runCatching { org.json.JSONObject(stored) }.getOrNull() ?: return emptyMap()
        val result = LinkedHashMap<String, java.time.Instant>()
        val keys = raw.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // One non-numeric value discards every entry, not just that key, so a partly corrupted
            // record reads as empty.
            val seconds = (raw.opt(key) as? Number)?.toDouble() ?: return emptyMap()
            result[key] = instantFromEpochSeconds(seconds)
        }
        return result
    }
    set(newValue) {
        val encoded = org.json.JSONObject()
        // The whole object is rewritten, so keys missing from newValue are dropped from storage.
        for ((k, v) in newValue) encoded.put(k, v.getEpochSeconds())
        defaults.edit().putString("stallFollowUpLastSearched", encoded.toString()).commit()
    }
