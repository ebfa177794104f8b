package ai.zallavel.core.secure

import java.util.HashMap

/**
 * Reads, saves and deletes household-supplied API keys over one service string.
 * The key is kept in a [SecureStore] and held in a memory cache after first read.
 *
 * Read path: cache → one [SecureStore] hit → memory. A concurrent save/delete during
 * that miss invalidates it, so a late read can never bring back a key that was just
 * replaced or removed.
 */
class ApiKeyStore(private val secure: SecureStore) {

    private val lock = Any()
    private val cache = HashMap<String, String>()
    // One invalidation generation per account: a save/delete bumps it, which stops a
    // read mid-miss from caching a key that was just replaced or removed.
    private val generation = HashMap<String, Long>()

    fun read(account: String): String? {
        // The lock is released before the store read, so slow reads never block other accounts or
        // writers.
        val started = synchronized(lock) {
            cache[account]?.let { return it }
            generation[account] ?: 0L
        }
        // A stored empty string counts as no key, and neither it nor a missing key is cached, so
        // each such read hits the store again.
        val read = secure.read(account)?.takeIf { it.isNotEmpty() } ?: return null
        // Caches only if no save or delete ran since the miss began; either would have bumped the
        // generation, leaving this value stale.
        synchronized(lock) { if ((generation[account] ?: 0L) == started) cache[account] = read }
        return read
    }

    fun save(account: String, value: String): Boolean = synchronized(lock) {
        // Bumped before writing, under the same lock, so any read already past its miss can no
        // longer cache its older value.
        generation[account] = (generation[account] ?: 0L) + 1L
        val ok = secure.write(account, value)
        // After a failed write the cache is dropped, so the next read goes to the store.
        if (ok) cache[account] = value else cache.remove(account)
        ok
    }

    fun delete(account: String) = synchronized(lock) {
        generation[account] = (generation[account] ?: 0L) + 1L
        cache.remove(account)
        secure.delete(account)
    }

    companion object {
        const val SERVICE = "com.zallavel.apikeys"
        /** The account under which the TMDB key is stored. */
        const val TMDB = "tmdbApiKey"
    }
}
