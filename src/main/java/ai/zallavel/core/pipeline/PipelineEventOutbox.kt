package ai.zallavel.core.pipeline

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.server.PipelineEventRecord
import ai.zallavel.core.server.PipelineEventServerClient
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray

/**
 * Persistent outbox for pipeline activity events awaiting delivery to the server, kept in a
 * [KeyValueStore]. [add] queues and [flush] resends, dropping records only after a successful send.
 * Bounded to [MAX_PENDING], keeping the newest records.
 */
class PipelineEventOutbox(private val store: KeyValueStore) {

    companion object {
        const val KEY = "pipelinePendingEvents"
        const val MAX_PENDING = 200
    }

    private val lock = Any()

    /** Serializes [flush] passes. */
    private val flushing = Mutex()

    fun pending(): List<PipelineEventRecord> = synchronized(lock) { read() }

    fun add(record: PipelineEventRecord) {
        synchronized(lock) {
            val existing = read()
            // Re-adding a queued id is a no-op, so the first queued copy of a record is the one
            // kept and sent.
            if (existing.any { it.id.equals(record.id, ignoreCase = true) }) return // ids match case-insensitively
            // Oldest records go first when over the cap: with 200 queued, adding one drops the
            // earliest.
            write((existing + record).takeLast(MAX_PENDING))
        }
    }

    /**
     * Sends the pending records through [send]; drops them only when it succeeds (returns true) —
     * otherwise they stay for the next attempt. Returns the number sent (0 when there was nothing to
     * send OR the attempt failed).
     */
    suspend fun flush(send: suspend (List<PipelineEventRecord>) -> Boolean): Int = flushing.withLock {
        // Snapshot only; records added while send runs are not in this batch and stay queued.
        val batch = pending()
        if (batch.isEmpty()) return@withLock 0
        if (!send(batch)) return@withLock 0
        val sentIds = batch.map { it.id.uppercase() }.toSet()
        // Re-reads instead of reusing the batch, so records added during send survive; uppercasing
        // keeps the case-insensitive id match.
        synchronized(lock) { write(read().filter { it.id.uppercase() !in sentIds }) }
        batch.size
    }

    private fun read(): List<PipelineEventRecord> {
        val raw = store.getString(KEY, null) ?: return emptyList()
        // Unparseable stored JSON reads as empty, and the next write replaces it.
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(PipelineEventServerClient::parseEvent) }
    }

    private fun write(next: List<PipelineEventRecord>) {
        val editor = store.edit()
        if (next.isEmpty()) editor.remove(KEY)
        else editor.putString(KEY, JSONArray(next.map { PipelineEventServerClient.recordJson(it, it.addedByUserId) }).toString())
        editor.commit()
    }
}
