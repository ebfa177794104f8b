package ai.zallavel.core.arr

import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import java.util.HashMap
import java.util.Locale

/**
 * Per-episode re-grab windows. When a re-grab fires we record the
 * episode key here with the trigger timestamp; a window stays open
 * for [TTL] and [prune] drops expired entries.
 */
class ReGrabWindows(
    entries: Map<String, Instant> = emptyMap(),
) {
    var entries: Map<String, Instant> = entries
        private set

    /** Record that we just triggered a re-grab for this episode. */
    fun open(key: String, at: Instant = Instant.now()) {
        // Reopening an existing key replaces its timestamp, restarting the 12-hour window from the
        // new trigger.
        entries = entries + (key to at)
    }

    /** Returns false if the key has expired or never existed. */
    fun isOpen(key: String, now: Instant = Instant.now()): Boolean {
        val requestedAt = entries[key] ?: return false
        // The bound is exclusive: a window opened at 00:00 is open until just before 12:00, closed
        // at exactly 12:00.
        return Duration.between(requestedAt, now) < TTL
    }

    /** Drops entries older than TTL. Returns true if anything was removed. */
    fun prune(now: Instant = Instant.now()): Boolean {
        val cutoff = now.minus(TTL)
        // An entry at exactly the cutoff is dropped, matching isOpen, which already reports it
        // closed.
        val kept = entries.filterValues { it.isAfter(cutoff) }
        // Comparing sizes is enough because filtering only removes; equal sizes mean nothing
        // expired and the map is left untouched.
        if (kept.size == entries.size) return false
        entries = kept
        return true
    }

    fun toJson(): JSONObject {
        val e = JSONObject()
        for ((k, v) in entries) e.put(k, SwiftDate.encode(v))
        return JSONObject().put("entries", e)
    }

    override fun equals(other: Any?): Boolean =
        other is ReGrabWindows && other.entries == entries

    override fun hashCode(): Int = entries.hashCode()

    companion object {
        /** How long after a re-grab trigger the window stays open. */
        val TTL: Duration = Duration.ofHours(12)

        /** Compose a stable episode key, formatted as "id-SssEee". */
        fun key(sonarrId: Int, season: Int, episode: Int): String =
            "%d-S%02dE%02d".format(Locale.ROOT, sonarrId, season, episode)

        fun fromJson(o: JSONObject): ReGrabWindows {
            val e = o.optJSONObject("entries") ?: return ReGrabWindows()
            val map = HashMap<String, Instant>()
            for (k in e.keys()) {
                // Entries whose timestamp fails to decode are skipped rather than failing the
                // whole load.
                SwiftDate.decode(e.opt(k))?.let { map[k] = it }
            }
            return ReGrabWindows(map)
        }
    }
}
