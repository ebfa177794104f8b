package ai.zallavel.core.media.plex

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Values computed per key (a section URL) and kept for [ttlMillis], so looking up several titles
 * reads each section once. A compute that throws stores nothing, and the next call tries again.
 */
class PlexSectionCache<V>(
    private val ttlMillis: Long = TTL_MILLIS,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    private val mutex = Mutex()
    private val values = HashMap<String, Pair<V, Long>>()

    suspend fun get(key: String, compute: suspend () -> V): V {
        // withLock is inline, so the return inside it releases the lock on the way out.
        mutex.withLock {
            values[key]?.let { (value, at) -> if (nowMillis() - at < ttlMillis) return value }
        }
        // compute runs outside the lock, so a slow section read blocks no other key. Two
        // concurrent misses on one key both compute, and the later write wins.
        val value = compute()
        // The time is taken after compute ends, so a slow read still gets a full ttlMillis.
        mutex.withLock { values[key] = value to nowMillis() }
        return value
    }

    suspend fun clear() = mutex.withLock { values.clear() }

    companion object {
        /** Five minutes: a new import shows up within one Plex check cycle. */
        const val TTL_MILLIS = 5L * 60 * 1000
    }
}
