package ai.zallavel.core.pipeline

import ai.zallavel.core.arr.SwiftDate
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.rename.MediaType
import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PlacedFileLedger(private val defaults: KeyValueStore) : PipelinePlacedFileLedger {

    data class State(
        var pending: List<PlacedFile> = emptyList(),
        var samples: Map<String, List<Int>> = emptyMap(),
    )

    // Held in one property so the whole ledger is swapped in one assignment.
    var state: State = load()
        private set

    override val pending: List<PlacedFile> get() = state.pending

    /** Records a freshly accepted placement. Replaces a previous
     *  unresolved entry for the same item. */
    @Synchronized
    override fun record(itemId: UUID, mediaType: MediaType, path: String) {
        record(itemId, mediaType, path, Instant.now())
    }

    /** [record] with an explicit placement time. */
    @Synchronized
    fun record(itemId: UUID, mediaType: MediaType, path: String, at: Instant) {
        // Any earlier entry for the same item is removed before the new one is appended, so each
        // item has at most one pending entry.
        state = state.copy(
            pending = state.pending.filterNot { it.itemId == itemId } +
                PlacedFile(itemId, mediaType, path, at),
        )
        save()
    }

    /** The file materialised in its library; feed the sample store. */
    @Synchronized
    override fun resolve(itemId: UUID) {
        val entry = state.pending.firstOrNull { it.itemId == itemId } ?: return
        // The wait count is appended and only the last sampleLimit (50) values per media type are
        // kept; e.g. with 50 stored, adding one drops the oldest.
        val samples = state.samples[entry.mediaType.rawValue].orEmpty() + entry.cyclesWaited
        state = state.copy(
            samples = state.samples + (
                entry.mediaType.rawValue to samples.takeLast(sampleLimit)
                ),
        )
        // forget removes the entry and performs the save, so the new sample and the removal are
        // written together in one commit.
        forget(itemId)
    }

    /** Stop watching without contributing a sample. */
    @Synchronized
    override fun forget(itemId: UUID) {
        state = state.copy(pending = state.pending.filterNot { it.itemId == itemId })
        save()
    }

    /** Persists a copy of a changed entry; ignored if the item is not pending. */
    @Synchronized
    override fun update(entry: PlacedFile) {
        val index = state.pending.indexOfFirst { it.itemId == entry.itemId }
        if (index < 0) return
        val pending = state.pending.toMutableList()
        pending[index] = entry.copy()
        state = state.copy(pending = pending)
        save()
    }

    /**
     * Not synchronized; it reads whichever State object was last assigned.
     */
    override fun deadlineCycles(mediaType: MediaType): Int {
        val own = state.samples[mediaType.rawValue].orEmpty()
        // Samples from every media type are pooled here alongside this type's own list.
        val crossAll = state.samples.values.flatten()
        return PlacedFileWatchdog.deadlineCycles(own, crossAll)
    }

    /** Unreadable stored data yields an empty state. Pending entries
     *  are decoded one by one; those that cannot be read are left out
     *  and counted. */
    private fun load(): State {
        // No stored value yields an empty ledger.
        val raw = defaults.getString(KEY, null) ?: return State()
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return State()
        val pendingArray = json.optJSONArray("pending")
        val pending = PlacedFileWatchdog.decodePending(pendingArray)
        // A missing "pending" array counts as length 0, so nothing is reported as dropped; e.g. 5
        // stored and 3 decoded gives 2.
        val dropped = (pendingArray?.length() ?: 0) - pending.size
        if (dropped > 0) {
            // Leave the evidence — the next save writes what survived.
            AppLogger.warning(
                "Placed-file watchdog: $dropped stored entries could not be read and were left out",
            )
        }
        // Any malformed sample list, such as a non-integer value, discards all samples rather than
        // just that key.
        val samples = runCatching {
            json.optJSONObject("samples")?.let { obj ->
                obj.keySet().associateWith { key ->
                    val array = obj.getJSONArray(key)
                    (0 until array.length()).map { array.getInt(it) }
                }
            }.orEmpty()
        }.getOrDefault(emptyMap())
        return State(pending, samples)
    }

    private fun save() {
        val json = JSONObject().apply {
            put(
                "pending",
                JSONArray(
                    state.pending.map { p ->
                        JSONObject().apply {
                            // The identifier is stored upper-case regardless of locale, so the
                            // stored form stays the same on every device.
                            put("itemId", p.itemId.toString().uppercase(Locale.ROOT))
                            put("mediaType", p.mediaType.rawValue)
                            put("path", p.path)
                            put("placedAt", SwiftDate.encode(p.placedAt))
                            put("cyclesWaited", p.cyclesWaited)
                            // Optional fields are omitted when null rather than written as JSON
                            // null.
                            p.notedCause?.let { put("notedCause", it.rawValue) }
                            p.rematchedKey?.let { put("rematchedKey", it) }
                            put("absentCycles", p.absentCycles)
                        }
                    },
                ),
            )
            put(
                "samples",
                JSONObject(state.samples.mapValues { JSONArray(it.value) }),
            )
        }
        // Synchronous write.
        defaults.edit().putString(KEY, json.toString()).commit()
    }

    companion object {
        private const val KEY = "placedFileLedger.v1"
        const val sampleLimit = 50
    }
}
