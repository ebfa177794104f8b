package ai.zallavel.core.media.plex

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.viewmodels.PlexEpisodeIndexStore
import org.json.JSONObject

/**
 * Persisted `tmdbId -> [episode key: ratingKey]` cache of resolved Plex episode ratingKeys.
 *
 * DATA, not a credential — a plain [KeyValueStore].
 *
 *   * an EMPTY map removes the show's entry;
 *   * bounded: a store that exceeds [MAX_SHOWS] drops the entries with the oldest `resolvedAt`;
 *   * any unreadable or malformed stored data reads as EMPTY.
 */
class PlexEpisodeIndexCache(private val defaults: KeyValueStore) : PlexEpisodeIndexStore {

    /**
     * The resolvedAt value is in epoch seconds with a fractional part; it is used only to order
     * eviction.
     */
    data class Entry(val ratingKeys: Map<String, String>, val resolvedAt: Double)

    // Guard the whole load/modify/write cycle so concurrent callers don't lose updates.
    private val lock = Any()

    override fun ratingKeys(tmdbId: Int): Map<String, String> = synchronized(lock) {
        entries()[tmdbId.toString()]?.ratingKeys ?: emptyMap()
    }

    /** Record a resolved map for a show. An EMPTY map removes the entry. */
    override fun store(ratingKeys: Map<String, String>, tmdbId: Int) {
        // Calls remove before taking the lock; remove takes the lock itself, and the lock is never
        // held across both calls.
        if (ratingKeys.isEmpty()) {
            remove(tmdbId)
            return
        }
        synchronized(lock) {
            val all = entries().toMutableMap()
            all[tmdbId.toString()] = Entry(ratingKeys, System.currentTimeMillis() / 1000.0)
            // With 201 entries, the one with the lowest resolvedAt is evicted. The entry just
            // written has the newest stamp, so it survives unless the clock went backwards.
            if (all.size > MAX_SHOWS) {
                all.entries
                    .sortedBy { it.value.resolvedAt }
                    .take(all.size - MAX_SHOWS)
                    .map { it.key }
                    .forEach { all.remove(it) }
            }
            write(all)
        }
    }

    /** Drop a show's entry. */
    override fun remove(tmdbId: Int) {
        synchronized(lock) {
            val all = entries().toMutableMap()
            // The write is skipped when nothing was removed, so removing an unknown id leaves
            // storage untouched.
            if (all.remove(tmdbId.toString()) != null) write(all)
        }
    }

    // Shape: { "<tmdb id>": { "ratingKeys": {"<episode key>": "<key>", ...}, "resolvedAt": epochSecs } }
    private fun entries(): Map<String, Entry> {
        val raw = defaults.getString(STORAGE_KEY, null) ?: return emptyMap()
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        val out = HashMap<String, Entry>()
        val ids = json.keys()
        while (ids.hasNext()) {
            val id = ids.next()
            // One malformed show entry discards the whole cache rather than keeping the readable
            // shows.
            val obj = json.optJSONObject(id) ?: return emptyMap()
            val keysObj = obj.optJSONObject("ratingKeys") ?: return emptyMap()
            val stamp = obj.opt("resolvedAt") as? Number ?: return emptyMap()
            val keys = HashMap<String, String>()
            val keyIds = keysObj.keys()
            while (keyIds.hasNext()) {
                val epKey = keyIds.next()
                // A non-string ratingKey, e.g. a number 123, counts as malformed and empties the
                // whole read.
                keys[epKey] = keysObj.opt(epKey) as? String ?: return emptyMap()
            }
            out[id] = Entry(keys, stamp.toDouble())
        }
        return out
    }

    private fun write(all: Map<String, Entry>) {
        val json = JSONObject()
        all.forEach { (id, entry) ->
            json.put(
                id,
                JSONObject()
                    .put("ratingKeys", JSONObject(entry.ratingKeys))
                    .put("resolvedAt", entry.resolvedAt),
            )
        }
        // The write is synchronous and happens under the lock, so a following read sees this
        // state.
        defaults.edit().putString(STORAGE_KEY, json.toString()).commit()
    }

    private companion object {
        const val STORAGE_KEY = "OrgoPlexEpisodeIndex_v1"
        const val MAX_SHOWS = 200
    }
}
