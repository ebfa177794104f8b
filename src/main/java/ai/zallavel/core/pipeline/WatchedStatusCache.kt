package ai.zallavel.core.pipeline

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.server.WatchedKey
import ai.zallavel.core.server.WatchedStatusServerClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CancellationException

/**
 * The server-synced "watched" set as a synchronous, persisted, observable cache.
 *
 * Serves the UI from a persisted snapshot, then reconciles the server's delta on [refresh].
 * The server is authoritative: a failed refresh is discarded, so the persisted snapshot is
 * only replaced by a complete server result.
 */
class WatchedStatusCache(
    private val store: KeyValueStore,
    private val server: () -> WatchedStatusServerClient,
) {
    /**
     * Holds an empty set only until init loads the persisted snapshot.
     */
    private val _keys = MutableStateFlow<Set<WatchedKey>>(emptySet())
    /** The live watched set. */
    val watchedKeys: StateFlow<Set<WatchedKey>> = _keys.asStateFlow()

    init {
        // Drop the legacy keys, then load the persisted snapshot.
        store.edit().remove("OrgoWatchedTmdbIds").remove("OrgoWatchedTmdbIds_v2").commit()
        // A missing key yields an empty set. Entries that WatchedKey.parse rejects are dropped.
        _keys.value = (store.getStringSet(CACHE_KEY, null) ?: emptySet())
            .mapNotNull { WatchedKey.parse(it) }.toHashSet()
    }

    /** True when [key] is in the watched set. */
    fun isWatched(key: WatchedKey): Boolean = key in _keys.value

    /**
     * Reconcile the cached set against the server's incremental delta. On any failure the cache
     * is left untouched. Only cancellation is rethrown.
     */
    suspend fun refresh() {
        try {
            // The current set is the baseline the server's delta is applied to.
            val baseline = _keys.value
            // Keys added locally while the fetch was suspended are kept on top of the result.
            val updated = server().fetchIncrementally(baseline) + (_keys.value - baseline)
            // An unchanged result skips both the emission and the disk write.
            if (updated != _keys.value) {
                _keys.value = updated
                persist()
            }
        } catch (e: CancellationException) {
            // Rethrown so the caller's cancellation isn't swallowed by the catch below.
            throw e
        } catch (e: Exception) {
            // Never overwrite a good cache with a failed read.
        }
    }

    /** Local insert, persisted immediately. */
    fun addLocally(key: WatchedKey) {
        // A duplicate add is a no-op and writes nothing.
        if (key in _keys.value) return
        // Assigns a new set so the StateFlow emits. Mutating the current set would not notify
        // observers.
        _keys.value = _keys.value + key
        persist()
    }

    /** Wipe the in-memory set and the persisted snapshot. */
    fun clear() {
        _keys.value = emptySet()
        store.edit().remove(CACHE_KEY).commit()
    }

    private fun persist() {
        // Each storageKey must parse back through WatchedKey.parse in init, or that entry is lost
        // on the next load.
        store.edit().putStringSet(CACHE_KEY, _keys.value.mapTo(HashSet()) { it.storageKey }).commit()
    }

    companion object {
        /**
         * Must differ from the legacy keys removed in init, or the snapshot would be wiped on
         * every start.
         */
        const val CACHE_KEY = "OrgoWatchedKeys"
    }
}
