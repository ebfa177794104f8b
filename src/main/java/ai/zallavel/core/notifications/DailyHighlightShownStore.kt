package ai.zallavel.core.notifications

import ai.zallavel.core.feedback.FeedbackLogRedaction
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.server.RenameHistoryEntry
import ai.zallavel.core.watcher.WatcherService
import org.json.JSONException
import org.json.JSONObject

class DailyHighlightShownStore(private val store: KeyValueStore) {
    private val lock = Any()
    /**
     * Loaded once at construction; later changes to the store by other writers are not seen.
     */
    private var shownEntries = load()

    /**
     * Filter out entries that have already been shown.
     * Movies are never shown again once recorded, regardless of filename.
     * Other files are shown again only when their filename differs from the recorded one.
     */
    fun filterNewEntries(entries: List<RenameHistoryEntry>): List<RenameHistoryEntry> =
        synchronized(lock) {
            entries.filter { entry ->
                val lastFileName = shownEntries[recordName(entry)]
                    ?: return@filter true
                // Movies are always deduplicated, even if the filename changed
                if (DailyHighlightContentGenerator.isMovie(entry)) false
                // Non-movie files: deduplicate by exact filename match
                else entry.renamedFileName != lastFileName
            }
        }

    /**
     * Mark entries as shown, storing one representative entry per record name.
     */
    fun markAsShown(entries: List<RenameHistoryEntry>) = synchronized(lock) {
        // Group by record name, keeping the most recent entry per key as representative
        val latestPerKey = LinkedHashMap<String, RenameHistoryEntry>()
        for (entry in entries) {
            val key = recordName(entry)
            val existing = latestPerKey[key]
            // Strictly greater keeps the first entry seen when dates tie.
            if (existing == null || entry.dateProcessed > existing.dateProcessed) {
                latestPerKey[key] = entry
            }
        }
        // Only keys present in this batch are overwritten; earlier records for other keys stay.
        for ((key, entry) in latestPerKey) {
            shownEntries[key] = entry.renamedFileName
        }
        // Written synchronously with commit while still holding the lock, so writes land in call
        // order.
        persist()
    }

    fun clearAllShownEntries() = synchronized(lock) {
        shownEntries.clear()
        persist()
    }

    private fun load(): MutableMap<String, String> {
        // A missing key yields an empty map, so every entry counts as new.
        val raw = store.getString(SHOWN_KEY, null) ?: return mutableMapOf()
        return try {
            val json = JSONObject(raw)
            json.keys().asSequence().associateWithTo(mutableMapOf()) { json.optString(it) }
        } catch (_: JSONException) {
            mutableMapOf()
        }
    }

    private fun persist() {
        store.edit()
            .putString(SHOWN_KEY, JSONObject(shownEntries).toString())
            .commit()
    }

    companion object {
        const val SHOWN_KEY = "DailyHighlightShownEntries"

        /** Record key: the tmdb id when known, otherwise a redacted token of the file name without extension. */
        fun recordName(entry: RenameHistoryEntry): String {
            // Entries with a tmdb id share one record across renames, so a movie renamed twice is
            // keyed once.
            entry.tmdbId?.let { return "highlight-$it" }
            return "highlight-name-${FeedbackLogRedaction.token(WatcherService.deletingPathExtension(entry.renamedFileName))}"
        }
    }
}
