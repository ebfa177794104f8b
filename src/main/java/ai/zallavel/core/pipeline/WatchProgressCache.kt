/*
 * Keeps an in-memory list of active watch-progress records, published through a StateFlow and
 * persisted as one JSON array in a key-value store. Construction loads the stored array. refresh
 * merges server data into the list, and local updates and removals edit it and save it straight
 * away. Lookups return only resumable records. Movie records can be hidden once a watched key
 * exists for that movie. Every path that sets the list sorts it newest first by lastWatchedAt.
 */
package ai.zallavel.core.pipeline

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.server.WatchProgressRecord
import ai.zallavel.core.server.WatchProgressServerClient
import ai.zallavel.core.server.WatchedKey
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray

/**
 * server and watchedKeys are functions that are invoked on each use, so each call reads their
 * current result.
 */
class WatchProgressCache(
    private val store: KeyValueStore,
    private val server: () -> WatchProgressServerClient,
    private val watchedKeys: () -> Set<WatchedKey>,
) {
    private val _records = MutableStateFlow<List<WatchProgressRecord>>(emptyList())
    val recordsFlow: StateFlow<List<WatchProgressRecord>> = _records
    /**
     * The private setter writes through to the flow, so every assignment below emits to
     * collectors.
     */
    var records: List<WatchProgressRecord>
        get() = _records.value
        private set(value) { _records.value = value }

    /**
     * Runs during construction, so records holds persisted data before any refresh.
     */
    init { loadFromDefaults() }

    suspend fun refresh() {
        try {
            val merged = server().fetchIncrementally(records)
            // Completed records are dropped here, so they are never stored or saved.
            val active = merged.filter { !it.isComplete }.sortedByDescending { it.lastWatchedAt }
            // Skip the write when nothing changed at the signal fields (id and
            // position). Save when the set, its order or any resume position changed.
            val changed = records.map { it.recordId } != active.map { it.recordId } ||
                records.map { it.positionMs } != active.map { it.positionMs }
            if (changed) {
                records = active
                saveToDefaults()
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the general catch below.
            throw e
        } catch (_: Exception) {
            // Retain stale cache on failure.
        }
    }

    fun updateLocally(record: WatchProgressRecord) {
        // A record under 90 s (for example positionMs 60_000) or a complete one is removed rather
        // than stored.
        if (!record.isAboveMinimum || record.isComplete) { removeLocally(record.recordId); return }
        // Any entry with the same id is replaced, and the list is then re-sorted.
        records = (records.filter { it.recordId != record.recordId } + record)
            .sortedByDescending { it.lastWatchedAt }
        saveToDefaults()
    }

    fun removeLocally(id: String) {
        // Returning early avoids a store write when the id is absent.
        if (records.none { it.recordId == id }) return
        records = records.filter { it.recordId != id }
        saveToDefaults()
    }

    fun clear() {
        records = emptyList()
        // Removes the key instead of writing an empty array, so the next load finds nothing.
        store.edit().remove(cacheKey).commit()
    }

    /** A movie record (no season or episode) is superseded once that movie is marked watched. */
    fun isSupersededByWatched(record: WatchProgressRecord): Boolean {
        // Records with a season or episode number are never superseded.
        if (record.seasonNumber != null || record.episodeNumber != null) return false
        val tmdbId = record.tmdbId ?: return false
        return watchedKeys().contains(WatchedKey(tmdbId, WatchedKey.Family.MOVIE))
    }

    /** Records that are not superseded by a watched movie. */
    val presentableRecords: List<WatchProgressRecord>
        get() = records.filter { !isSupersededByWatched(it) }

    /**
     * Only this overload filters out superseded movies; the others search the full list.
     */
    fun record(forTmdbId: Int): WatchProgressRecord? =
        presentableRecords.firstOrNull { it.tmdbId == forTmdbId && it.isResumable }

    fun record(forRatingKey: String): WatchProgressRecord? =
        records.firstOrNull { it.ratingKey == forRatingKey && it.isResumable }

    fun record(forTmdbId: Int, season: Int, episode: Int): WatchProgressRecord? =
        records.firstOrNull {
            it.tmdbId == forTmdbId && it.seasonNumber == season && it.episodeNumber == episode && it.isResumable
        }

    fun records(forSeriesTmdbId: Int): List<WatchProgressRecord> =
        records.filter { it.tmdbId == forSeriesTmdbId && it.mediaType == "series" && it.isResumable }

    private fun loadFromDefaults() {
        val raw = store.getString(cacheKey, null) ?: return
        try {
            val array = JSONArray(raw)
            val loaded = (0 until array.length()).map {
                val obj = array.getJSONObject(it)
                // One undecodable entry throws, so the catch below discards the whole stored blob.
                WatchProgressServerClient.parseRecord(obj) ?: throw IllegalStateException("undecodable record")
            }
            records = loaded.sortedByDescending { it.lastWatchedAt }
        } catch (_: Exception) {
            // Stored blob cannot be decoded: drop it.
            store.edit().remove(cacheKey).commit()
        }
    }

    private fun saveToDefaults() {
        // Every save rewrites the complete list under the single key.
        val array = JSONArray(records.map { WatchProgressServerClient.recordJson(it) })
        store.edit().putString(cacheKey, array.toString()).commit()
    }

    companion object {
        const val cacheKey = "OrgoWatchProgressRecords_v1"
    }
}

val WatchProgressRecord.isAboveMinimum: Boolean get() = positionMs >= 90_000
val WatchProgressRecord.isComplete: Boolean
    get() = durationMs > 0 && positionMs >= (durationMs * 0.95).toInt()
/**
 * Resumable means at least 90 s watched and under 95 percent of a known duration.
 */
val WatchProgressRecord.isResumable: Boolean get() = isAboveMinimum && !isComplete
