/*
 * Keeps a synced set of dismissed keys, with per-key times of the latest add (added) and removal
 * (tombstones). set applies a local change, and merge folds in another copy by keeping the newest
 * time per key and dropping keys whose tombstone is newer than their add. Each returns a new value
 * pruned of old times, and times and timesJson read and write the time maps as JSON objects.
 */
package ai.zallavel.core.pipeline

import org.json.JSONObject

data class DismissedSyncKeys(
    val keys: Set<String> = emptySet(),
    val tombstones: Map<String, Double> = emptyMap(),
    val added: Map<String, Double> = emptyMap(),
) {
    fun set(newKeys: Set<String>, now: Double): DismissedSyncKeys {
        val nextTombstones = tombstones.toMutableMap()
        val nextAdded = added.toMutableMap()

        for (key in keys - newKeys) {
            // The tombstone must be later than the key's add time, because merge keeps a key when
            // its add is at least its tombstone; for example, a key added at 100.0 and removed at
            // now 100.0 gets tombstone 100.001.
            nextTombstones[key] = maxOf(now, (nextAdded[key] ?: 0.0) + TIE_BREAK_SECONDS)
            nextAdded.remove(key)
        }
        for (key in newKeys - keys) {
            // A re-added key's add time is at least its old tombstone, so the add wins in merge.
            val floor = nextTombstones[key] ?: 0.0
            nextAdded[key] = maxOf(now, floor)
        }

        return DismissedSyncKeys(newKeys, nextTombstones, nextAdded).pruned(now)
    }

    fun merge(
        remoteKeys: Set<String>,
        remoteTombstones: Map<String, Double>,
        remoteAdded: Map<String, Double>,
        now: Double,
    ): DismissedSyncKeys {
        val nextTombstones = newest(tombstones, remoteTombstones)
        val nextAdded = newest(added, remoteAdded)
        // A key survives unless it has a tombstone newer than its latest add.
        val nextKeys = (keys + remoteKeys).filterTo(mutableSetOf()) { key ->
            val tombstone = nextTombstones[key]
            tombstone == null || (nextAdded[key]?.let { it >= tombstone } ?: false)
        }
        return DismissedSyncKeys(nextKeys, nextTombstones, nextAdded).pruned(now)
    }

    private fun pruned(now: Double): DismissedSyncKeys {
        // Times older than 30 days are dropped, and add times are kept only for keys still
        // present.
        val cutoff = now - MEMORY_SECONDS
        return copy(
            tombstones = tombstones.filterValues { it >= cutoff },
            added = added.filter { (key, at) -> at >= cutoff && key in keys },
        )
    }

    private fun newest(a: Map<String, Double>, b: Map<String, Double>): Map<String, Double> {
        val result = a.toMutableMap()
        for ((key, value) in b) {
            // Missing keys compare against negative infinity, so any value from b is taken; on
            // ties a's value stays.
            if (value > (result[key] ?: Double.NEGATIVE_INFINITY)) result[key] = value
        }
        return result
    }

    companion object {
        const val MEMORY_SECONDS = 30.0 * 24.0 * 60.0 * 60.0
        private const val TIE_BREAK_SECONDS = 0.001

        fun times(json: String?): Map<String, Double> {
            // Null or malformed JSON gives an empty map, and non-numeric values are skipped.
            val obj = json?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyMap()
            return buildMap {
                for (key in obj.keys()) {
                    val number = obj.opt(key) as? Number ?: continue
                    put(key, number.toDouble())
                }
            }
        }

        fun timesJson(times: Map<String, Double>): String =
            JSONObject().apply {
                for ((key, value) in times) put(key, value)
            }.toString()
    }
}
