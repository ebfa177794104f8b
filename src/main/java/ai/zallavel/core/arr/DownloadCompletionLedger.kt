package ai.zallavel.core.arr

import ai.zallavel.core.rename.DownloadCompletionLedgerSeam
import java.io.File
import java.time.Instant
import org.json.JSONObject

/**
 * Remembers which downloads have completed, by service and the id the
 * download client gave them, optionally persisted as JSON in [file].
 *
 * @param file `null` keeps everything in memory.
 */
class DownloadCompletionLedger(private val file: File?) : DownloadCompletionLedgerSeam {
    private val lock = Any()

    // Keys are "service:DOWNLOADID"; values are when completion was first seen.
    private var completedMap: Map<String, Instant> = load()

    /**
     * Returns the current immutable snapshot; later updates replace the map rather than mutate it.
     */
    val completed: Map<String, Instant> get() = synchronized(lock) { completedMap }

    private fun load(): Map<String, Instant> {
        val f = file ?: return emptyMap()
        return try {
            val o = JSONObject(f.readText()).getJSONObject("completed")
            // Entries whose date cannot be decoded are skipped instead of discarding the whole
            // file.
            o.keys().asSequence().mapNotNull { k ->
                SwiftDate.decode(o.opt(k))?.let { k to it }
            }.toMap()
        } catch (e: Throwable) {
            // An unreadable or malformed file yields an empty ledger rather than failing
            // construction.
            emptyMap()
        }
    }

    private fun save(map: Map<String, Instant>) {
        val f = file ?: return
        try {
            f.parentFile?.mkdirs()
            val o = JSONObject()
            for ((k, v) in map) o.put(k, SwiftDate.encode(v))
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(JSONObject().put("completed", o).toString())
            // If the rename fails, the old file is deleted and the rename retried; a crash between
            // the two leaves only the temp file.
            if (!tmp.renameTo(f)) {
                f.delete()
                tmp.renameTo(f)
            }
        } catch (e: Throwable) {
            // Persisting is best effort; the in-memory map stays authoritative.
        }
    }

    /** Records [downloadId] as completed for [service] unless it is already known. */
    override fun recordPlacement(service: String, downloadId: String?, now: Instant) {
        // Null and empty ids are ignored, so no key ends in a bare "service:".
        if (downloadId.isNullOrEmpty()) return
        synchronized(lock) {
            val k = key(service, downloadId)
            if (k !in completedMap) {
                completedMap = completedMap + (k to now)
                save(completedMap)
            }
        }
    }

    fun hasCompleted(service: String, downloadId: String?): Boolean {
        // Only null is rejected here; an empty id is looked up and never matches, since none is
        // stored.
        if (downloadId == null) return false
        return synchronized(lock) { key(service, downloadId) in completedMap }
    }

    companion object {
        const val FILENAME: String = "downloadCompletionsV1.json"

        /**
         * Service is lowercased and the id uppercased, so "Sonarr"/"abc" and "sonarr"/"ABC" share
         * one entry.
         */
        fun key(service: String, downloadId: String): String =
            "${service.lowercase()}:${downloadId.uppercase()}"
    }

    /**
     * Observes [rows], then reports whether any row is missing its files for a
     * download already known to have completed.
     */
    fun <Row : ArrQueueItem> awaitsClientAnswer(
        service: String,
        rows: List<Row>,
        readIsComplete: Boolean = false,
    ): Boolean {
        // Observing first means rows completed in this same read count toward the answer below.
        observe(service = service, rows = rows, readIsComplete = readIsComplete)
        return rows.any {
            it.reportsMissingFiles && hasCompleted(service, it.downloadId)
        }
    }

    /**
     * Records rows that prove completion. When [readIsComplete], entries of
     * [service] whose download is no longer queued are dropped.
     */
    fun <Row : ArrQueueItem> observe(
        service: String,
        rows: List<Row>,
        readIsComplete: Boolean,
        now: Instant = Instant.now(),
    ) {
        synchronized(lock) {
            var next = completedMap.toMutableMap()
            for (row in rows) {
                if (MovedDownloadSettlement.provesCompletion(row)) {
                    val downloadId = row.downloadId ?: continue
                    // putIfAbsent keeps the first time completion was seen across repeated sweeps.
                    next.putIfAbsent(key(service, downloadId), now)
                }
            }
            // Pruning only on a complete read keeps a partial page from erasing completions of
            // downloads simply not shown yet.
            if (readIsComplete) {
                val prefix = "${service.lowercase()}:"
                // Rows without a download id cannot keep an entry alive, so their earlier
                // completions are pruned.
                val queued = rows.mapNotNull { row -> row.downloadId?.let { key(service, it) } }.toSet()
                next = next
                    .filterKeys { !(it.startsWith(prefix) && it !in queued) }
                    .toMutableMap()
            }
            // Saving only on change avoids rewriting the file every sweep.
            if (next != completedMap) {
                completedMap = next
                save(next)
            }
        }
    }
}
