package ai.zallavel.core.media.plex

import ai.zallavel.core.identity.KeyValueStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import java.util.UUID

/**
 * Debounces Plex removal detection across polls. A single poll never flags anything — each
 * miss is counted, and only [REQUIRED_CONSECUTIVE_MISSES] consecutive misses mark a true removal.
 * The counts map is persisted so progress survives restarts.
 */
class PlexRemovalTracker(private val defaults: KeyValueStore) {

    data class MissRecord(val count: Int, val firstDetected: Double)

    private val misses = MutableStateFlow<Map<UUID, MissRecord>>(emptyMap())
    private val lock = Any()

    // Episode debounce counts; replaced (never mutated in place) under [lock].
    var episodeMissCounts: Map<String, MissRecord> = emptyMap()
        private set

    val missCounts: StateFlow<Map<UUID, MissRecord>> = misses.asStateFlow()

    /**
     * Loading in the constructor means counts persisted before a restart apply from the first call
     * onward.
     */
    init {
        loadFromDisk()
    }

    /** Records a miss. Returns true when removal may be flagged. */
    fun recordMiss(itemId: UUID): Boolean = synchronized(lock) {
        // firstDetected is set only when an item has no record, so repeated misses keep the time
        // of the first one in the streak.
        val current = misses.value[itemId] ?: MissRecord(0, nowSeconds())
        val next = current.copy(count = current.count + 1)
        // The map is replaced rather than mutated so missCounts collectors see a new value on each
        // change.
        misses.value = misses.value + (itemId to next)
        persist()
        // With a threshold of 3, misses one and two return false and the third returns true; every
        // later miss also returns true until cleared.
        next.count >= REQUIRED_CONSECUTIVE_MISSES
    }

    /** Clears the debounce when an item reappears or is cleared by the user. */
    fun clearMisses(itemId: UUID) = synchronized(lock) {
        if (misses.value.containsKey(itemId)) {
            misses.value = misses.value - itemId
            persist()
        }
    }

    /** Clears all debounce state; the next check starts from clean slates. */
    fun clearAll() = synchronized(lock) {
        misses.value = emptyMap()
        episodeMissCounts = emptyMap()
        persist()
        persistEpisodes()
    }

    // --- Episode-level debounce ---
    // Mirrors the item-level debounce above, keyed by "{UPPERCASED itemId}:{episodeTag}" and gated by
    // the same [REQUIRED_CONSECUTIVE_MISSES]. Counters persist under [EPISODE_USER_DEFAULTS_KEY] in the
    // same JSON shape as the item-level counts ({key:{count, firstDetected}}).

    /** Records an episode miss. Returns true when removal may be flagged. Persists under [lock]. */
    fun recordEpisodeMiss(itemId: UUID, episodeTag: String): Boolean = synchronized(lock) {
        val key = episodeKey(itemId, episodeTag)
        // A first miss stamps firstDetected now; later misses keep that original time, so it marks
        // the start of the current streak.
        val current = episodeMissCounts[key] ?: MissRecord(0, nowSeconds())
        val next = current.copy(count = current.count + 1)
        episodeMissCounts = episodeMissCounts + (key to next)
        persistEpisodes()
        next.count >= REQUIRED_CONSECUTIVE_MISSES
    }

    /** Clears the debounce for one episode. */
    fun clearEpisodeMisses(itemId: UUID, episodeTag: String) = synchronized(lock) {
        val key = episodeKey(itemId, episodeTag)
        if (episodeMissCounts.containsKey(key)) {
            episodeMissCounts = episodeMissCounts - key
            persistEpisodes()
        }
    }

    /** Clears all episode debounce entries for one item. */
    fun clearAllEpisodeMisses(itemId: UUID) = synchronized(lock) {
        // Relies on episodeKey uppercasing the id; a key built any other way would survive this
        // prefix filter.
        val prefix = "${itemId.toString().uppercase()}:"
        val remaining = episodeMissCounts.filterKeys { !it.startsWith(prefix) }
        if (remaining.size != episodeMissCounts.size) {
            episodeMissCounts = remaining
            persistEpisodes()
        }
    }

    /** Canonical episode key: UPPERCASED itemId + ":" + tag. */
    private fun episodeKey(itemId: UUID, episodeTag: String): String =
        "${itemId.toString().uppercase()}:$episodeTag"

    // Dates persist as seconds since 2001-01-01: epoch seconds minus this offset.
    private fun encode(records: Map<String, MissRecord>): String {
        val root = JSONObject()
        records.forEach { (key, record) ->
            root.put(key, JSONObject()
                .put("count", record.count)
                .put("firstDetected", record.firstDetected - REFERENCE_DATE_OFFSET))
        }
        return root.toString()
    }

    private fun decode(raw: String?): Map<String, MissRecord> {
        // Unparseable or absent JSON yields an empty map, so corrupt storage resets debounce
        // progress rather than failing construction.
        val root = raw?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyMap()
        val out = HashMap<String, MissRecord>()
        root.keys().forEach { key ->
            val record = root.optJSONObject(key) ?: return@forEach
            // An entry missing either count or a numeric firstDetected is skipped as a whole
            // instead of getting a default.
            out[key] = MissRecord(
                count = intOf(record.opt("count")) ?: return@forEach,
                firstDetected = ((record.opt("firstDetected") as? Number)?.toDouble()
                    ?: return@forEach) + REFERENCE_DATE_OFFSET,
            )
        }
        return out
    }

    private fun persist() {
        // Keys are stored as uppercased UUID strings, the same form episodeKey uses, so both maps
        // share one key spelling on disk.
        val map = misses.value.mapKeys { it.key.toString().uppercase() }
        // commit() writes synchronously while the lock is held, so stored state matches memory
        // before the call returns.
        defaults.edit().putString(USER_DEFAULTS_KEY, encode(map)).commit()
    }

    private fun persistEpisodes() {
        defaults.edit().putString(EPISODE_USER_DEFAULTS_KEY, encode(episodeMissCounts)).commit()
    }

    private fun loadFromDisk() {
        val map = decode(defaults.getString(USER_DEFAULTS_KEY, null))
        // Stored keys that fail UUID parsing are dropped silently; UUID.fromString accepts either
        // case, so uppercased keys load back.
        misses.value = map.mapNotNull { (key, record) ->
            runCatching { UUID.fromString(key) }.getOrNull()?.let { it to record }
        }.toMap()
        episodeMissCounts = decode(defaults.getString(EPISODE_USER_DEFAULTS_KEY, null))
    }

    /**
     * Epoch seconds as a Double; for example 1500 ms gives 1.5, matching the fractional seconds
     * stored by encode.
     */
    private fun nowSeconds(): Double = System.currentTimeMillis() / 1000.0

    companion object {
        const val REQUIRED_CONSECUTIVE_MISSES = 3
        const val USER_DEFAULTS_KEY = "PlexRemovalTracker.missCounts"
        const val EPISODE_USER_DEFAULTS_KEY = "PlexRemovalTracker.episodeMissCounts"
        // Seconds between the Unix epoch and 2001-01-01.
        private const val REFERENCE_DATE_OFFSET = 978_307_200.0
    }
}
