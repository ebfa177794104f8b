package ai.zallavel.core.feedback

import ai.zallavel.core.identity.KeyValueStore
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable, crash-tolerant outbox for feedback, plus the "we got it" audit trail
 * of references the server acknowledged.
 *
 * Trust model — a submission is on disk before the first send is attempted, so a
 * dropped connection, a closed app, or a killed process can never lose feedback.
 * Every entry is retried with backoff and flushed on reconnect.
 *
 * Crash safety: metadata is written to a temp file, then atomically moved
 * (`REPLACE_EXISTING` + `ATOMIC_MOVE`), so a torn write is never observed and
 * every complete entry has a fully-written payload.
 */
class FeedbackOutbox(
    private val transport: FeedbackTransport,
    private val directory: File,
    private val store: KeyValueStore,
    private val scope: CoroutineScope,
) {
    /** Entries waiting to be delivered. */
    private val _pendingCount = MutableStateFlow(0)
    val pendingCount: StateFlow<Int> = _pendingCount.asStateFlow()

    /** Recent references the server acknowledged (newest first). */
    private val _recentlySent = MutableStateFlow(readRecentlySent())
    val recentlySent: StateFlow<List<String>> = _recentlySent.asStateFlow()

    private val inFlight = HashSet<String>()
    private val inFlightMutex = Mutex()

    private var retryJob: Job? = null
    private var started = false

    init {
        directory.mkdirs()
        // The count starts from what is already on disk, so entries left by a previous process are
        // included.
        _pendingCount.value = entryDirectories().size
    }

    /**
     * Begin observing connectivity so queued entries are delivered on reconnect.
     * Idempotent.
     */
    fun start(isConnected: StateFlow<Boolean>) {
        if (started) return
        started = true
        scope.launch {
            isConnected
                .drop(1) // ignore the initial value; react to transitions
                .filter { it }
                .collect { flush(force = true) }
        }
        scheduleRetry()
        // This initial unforced flush delivers entries left over from earlier runs whose backoff
        // has already elapsed.
        scope.launch { flush() }
    }

    /** Persist, then immediately attempt delivery (durable queueing, then best-effort send). */
    suspend fun submit(payload: FeedbackPayload): FeedbackOutcome {
        val entryId = UUID.randomUUID().toString().uppercase()
        // If saving fails, nothing is sent. The caller gets a Rejected outcome rather than an
        // unsaved, best-effort delivery.
        runCatching { write(payload, entryId) }.onFailure { error ->
            // We could not save it; remove any half-written entry and surface the failure.
            runCatching { File(directory, entryId).deleteRecursively() }
            return FeedbackOutcome.Rejected("That message could not be saved to send.")
        }
        _pendingCount.value = entryDirectories().size

        // Claim the id before sending, so a flush that starts during this send skips the entry and
        // does not post a duplicate.
        inFlightMutex.withLock { inFlight.add(entryId) }
        val outcome = try {
            transport.send(payload)
        } finally {
            inFlightMutex.withLock { inFlight.remove(entryId) }
        }
        when (outcome) {
            is FeedbackOutcome.Sent -> {
                remove(entryId)
                recordSent(outcome.reference)
            }
            is FeedbackOutcome.Rejected ->
                if (outcome.rateLimited) {
                    val dir = File(directory, entryId)
                    readEntry(dir)?.let { retried(it, dir) }
                    scheduleRetry()
                } else {
                    remove(entryId)
                }
            // On RetryLater the entry stays on disk with attempts 0 and notBefore set to its
            // creation time. It is due immediately and is retried on the next flush after the
            // timer's minimum wait.
            FeedbackOutcome.RetryLater -> scheduleRetry()
        }
        return outcome
    }

    /**
     * Attempt to deliver every queued entry whose backoff has elapsed (or every entry
     * when [force] is set). Entries still cooling down are left alone; the re-arm
     * re-runs when the earliest is due.
     */
    suspend fun flush(force: Boolean = false) {
        for (dir in entryDirectories()) {
            val entry = readEntry(dir)
            // An entry without readable metadata may still be half-written by a concurrent submit.
            // Delete it only after the grace period has passed since its directory was last
            // modified.
            if (entry == null) {
                if (isStale(dir)) dir.deleteRecursively()
                continue
            }
            val claimed = inFlightMutex.withLock {
                // The check and the add happen under one lock, so a submit or a second flush
                // cannot both claim the same id and send it twice.
                if (entry.id in inFlight) false else inFlight.add(entry.id)
            }
            if (!claimed) continue // a live send for this entry owns it already
            try {
                // The backoff check runs only after the claim, so a cooling-down entry still
                // passes through the finally block that releases its claim. That keeps the
                // in-flight set from leaking ids.
                if (!force && entry.notBefore > System.currentTimeMillis()) continue
                val payload = rebuild(entry, dir)
                if (payload == null) { // missing/unreadable payload: nothing we can do
                    remove(entry.id)
                    continue
                }
                when (val outcome = transport.send(payload)) {
                    is FeedbackOutcome.Sent -> {
                        remove(entry.id)
                        recordSent(outcome.reference)
                    }
                    is FeedbackOutcome.Rejected ->
                        if (outcome.rateLimited) retried(entry, dir) else remove(entry.id)
                    FeedbackOutcome.RetryLater -> retried(entry, dir)
                }
            } finally {
                inFlightMutex.withLock { inFlight.remove(entry.id) }
            }
        }
        _pendingCount.value = entryDirectories().size
        scheduleRetry()
    }

    // MARK: - Entry model

    private data class Entry(
        val id: String,
        val createdAt: Long,
        val attempts: Int,
        val notBefore: Long,
        val fields: List<FeedbackField>,
        /** (fieldName, filename, contentType); bytes are file-<i> on disk. */
        val files: List<Triple<String, String, String>>,
    )

    private fun retried(entry: Entry, dir: File) {
        val attempts = entry.attempts + 1
        val updated = entry.copy(
            attempts = attempts,
            notBefore = System.currentTimeMillis() + backoffMillis(attempts),
        )
        /**
         * A failed metadata rewrite is ignored. The entry keeps its old notBefore and becomes
         * eligible again on the next flush.
         */
        runCatching { writeMeta(updated, dir) }
    }

    // MARK: - Disk layout: one directory per entry holding entry.json + file-<i>.

    private fun entryDirectories(): List<File> =
        directory.listFiles()
            ?.filter { it.isDirectory && runCatching { UUID.fromString(it.name) }.isSuccess }
            ?: emptyList()

    private fun isStale(dir: File): Boolean =
        System.currentTimeMillis() - dir.lastModified() > UNREADABLE_GRACE_MILLIS

    private fun write(payload: FeedbackPayload, entryId: String) {
        val dir = File(directory, entryId).apply { check(mkdirs() || isDirectory) }
        // Payload bytes are written before entry.json. A directory whose metadata is readable
        // therefore already holds every file-<i>.
        payload.files.forEachIndexed { index, file ->
            File(dir, "file-$index").writeBytes(file.data)
        }
        val now = System.currentTimeMillis()
        writeMeta(
            Entry(
                id = entryId,
                createdAt = now,
                attempts = 0,
                notBefore = now, // eligible immediately
                fields = payload.fields,
                files = payload.files.map { Triple(it.fieldName, it.filename, it.contentType) },
            ),
            dir,
        )
    }

    private fun writeMeta(entry: Entry, dir: File) {
        val json = JSONObject()
            .put("id", entry.id)
            .put("createdAt", entry.createdAt)
            .put("attempts", entry.attempts)
            .put("notBefore", entry.notBefore)
            .put(
                "fields",
                JSONArray(entry.fields.map { JSONObject().put("name", it.name).put("value", it.value) }),
            )
            .put(
                "fileMetas",
                JSONArray(entry.files.map {
                    JSONObject().put("fieldName", it.first).put("filename", it.second).put("contentType", it.third)
                }),
            )
        // Write to a temp file, then atomically move it into place — a torn write is
        // never observed, and every complete entry has a fully-written payload.
        val temp = File(dir, "$ENTRY_FILE.tmp")
        temp.writeText(json.toString())
        Files.move(
            temp.toPath(),
            File(dir, ENTRY_FILE).toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    private fun readEntry(dir: File): Entry? = runCatching {
        val json = JSONObject(File(dir, ENTRY_FILE).readText())
        val fieldsArray = json.getJSONArray("fields")
        val fields = (0 until fieldsArray.length()).map {
            val item = fieldsArray.getJSONObject(it)
            FeedbackField(name = item.getString("name"), value = item.getString("value"))
        }
        val filesArray = json.getJSONArray("fileMetas")
        val files = (0 until filesArray.length()).map {
            val item = filesArray.getJSONObject(it)
            Triple(item.getString("fieldName"), item.getString("filename"), item.getString("contentType"))
        }
        Entry(
            id = json.getString("id"),
            createdAt = json.getLong("createdAt"),
            attempts = json.getInt("attempts"),
            notBefore = json.getLong("notBefore"),
            fields = fields,
            files = files,
        )
    }.getOrNull()

    private fun rebuild(entry: Entry, dir: File): FeedbackPayload? {
        val files = entry.files.mapIndexed { index, triple ->
            val data = runCatching { File(dir, "file-$index").readBytes() }.getOrNull() ?: return null
            FeedbackFile(fieldName = triple.first, filename = triple.second, contentType = triple.third, data = data)
        }
        return FeedbackPayload(fields = entry.fields, files = files)
    }

    private fun remove(entryId: String) {
        File(directory, entryId).deleteRecursively()
        _pendingCount.value = entryDirectories().size
    }

    // MARK: - Sent-reference audit trail (preferences)

    private fun recordSent(reference: String) {
        // Only references with the "frm_" prefix enter the audit trail. Any other reference is
        // still treated as delivered but is not listed.
        if (!reference.startsWith("frm_")) return
        // Newest first, capped at 20; adding a 21st reference drops the oldest one.
        val updated = (listOf(reference) + _recentlySent.value).take(RECENT_LIMIT)
        _recentlySent.value = updated
        store.edit().putString(RECENT_KEY, JSONArray(updated).toString()).commit()
    }

    /**
     * Missing or corrupt stored JSON yields an empty list rather than failing construction.
     */
    private fun readRecentlySent(): List<String> = runCatching {
        val raw = store.getString(RECENT_KEY, null) ?: return@runCatching emptyList()
        val array = JSONArray(raw)
        (0 until array.length()).map { array.getString(it) }
    }.getOrDefault(emptyList())

    // MARK: - Retry scheduling

    /** Arm a single timer for the earliest not-yet-due entry (optimistic for unreadable). */
    private fun scheduleRetry() {
        // Only one retry timer is kept. Re-arming cancels the previous one, so repeated calls
        // never stack up delayed flushes.
        retryJob?.cancel()
        val earliest = entryDirectories().map { dir ->
            readEntry(dir)?.notBefore ?: (dir.lastModified() + UNREADABLE_GRACE_MILLIS + 1)
        }.minOrNull() ?: return
        // The wait is floored at one second, so overdue entries cannot cause a tight flush loop.
        val wait = maxOf(earliest - System.currentTimeMillis(), MIN_WAIT_MILLIS)
        retryJob = scope.launch {
            delay(wait)
            flush()
        }
    }

    companion object {
        const val DIRECTORY_NAME = "ZallaVelFeedback"
        const val PREFERENCES_NAME = "zallavel_feedback"

        private const val ENTRY_FILE = "entry.json"
        private const val RECENT_KEY = "ZallaVelFeedbackRecentlySent"
        private const val RECENT_LIMIT = 20
        private const val MIN_WAIT_MILLIS = 1_000L
        private const val UNREADABLE_GRACE_MILLIS = 5 * 60 * 1000L

        // 30s -> 120s -> 480s -> capped 3600s.
        private const val BASE_SECONDS = 30.0
        private const val GROWTH = 4.0
        private const val CAP_SECONDS = 60.0 * 60.0

        /** Backoff in milliseconds for an entry that has failed `attempts` times. */
        fun backoffMillis(attempts: Int): Long =
            (minOf(BASE_SECONDS * GROWTH.pow((attempts - 1).coerceAtLeast(0)), CAP_SECONDS) * 1000).toLong()
    }
}
