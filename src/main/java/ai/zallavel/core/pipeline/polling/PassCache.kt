package ai.zallavel.core.pipeline.polling

/**
 * Memoizes one answer per key. Misses are not cached - only non-null answers, so a later
 * call for the same key reads again.
 */
internal class PassCache<K, V>(private val read: suspend (K) -> V?) {
    private val answers = HashMap<K, V>()
    /**
     * Only non-null reads are stored; a null read leaves the map unchanged.
     */
    suspend fun get(key: K): V? = answers[key] ?: read(key)?.also { answers[key] = it }
}
