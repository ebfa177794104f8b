package ai.zallavel.core.pipeline

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.rename.SwiftCodable
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Generic debounced atomic file cache.
 *
 * ATOMIC WRITES: every write goes through [SwiftCodable.writeAtomically].
 * Because [load] swallows decode failures, a truncated write would
 * otherwise lose the whole cache.
 *
 * All `pendingSave` reads/writes, and the cancel→replace, run inside
 * `synchronized(lock)`.
 */
class GenericFileCache<T : Any>(
    directory: File,
    filename: String,
    private val scope: CoroutineScope,
    private val encode: (T) -> String,
    private val decode: (String) -> T,
) {
    private val fileURL = File(directory, filename)

    private val lock = Any()
    private var pendingSave: Job? = null

    init {
        // A mkdirs failure is ignored here and shows up later as failed writes.
        runCatching { directory.mkdirs() }
    }

    fun save(value: T) {
        synchronized(lock) {
            pendingSave?.cancel()
            pendingSave = scope.launch {
                // Debounce: a newer save cancels this one while it waits.
                delay(150)
                // Checked after the delay so a save cancelled during the wait writes nothing.
                if (!isActive) return@launch
                // An encode failure drops this save quietly and leaves the previous file in place.
                val text = runCatching { encode(value) }.getOrNull() ?: return@launch
                runCatching { writeAtomically(text) }
            }
        }
    }

    /** Suspends until the most recently scheduled debounced write completes. */
    suspend fun waitForPendingSave() {
        var task: Job? = null
        while (true) {
            // Only stop once the job just joined is still the pending one; a save made during the
            // join replaced it, so the loop waits on the newer job too.
            if (task != null && synchronized(lock) { task === pendingSave }) break
            task = synchronized(lock) { pendingSave }
            // A null pending job means nothing was ever scheduled, so there is nothing to wait
            // for.
            task?.join() ?: break
        }
    }

    fun saveImmediately(value: T) {
        synchronized(lock) {
            // The debounced job is cancelled first so a stale queued value cannot overwrite this
            // immediate write afterwards.
            pendingSave?.cancel()
        }
        try {
            writeAtomically(encode(value))
        } catch (e: Exception) {
            AppLogger.error("GenericFileCache: saveImmediately failed for ${fileURL.name}: ${e.message}")
        }
    }

    fun load(): T? {
        // A missing file and an undecodable file both give null, so callers cannot tell them
        // apart.
        if (!fileURL.exists()) return null
        return runCatching { decode(fileURL.readText()) }.getOrNull()
    }

    fun clear() {
        synchronized(lock) {
            pendingSave?.cancel()
        }
        runCatching { fileURL.delete() }
    }

    /**
     * One-time migration: if a legacy UserDefaults entry exists at [key],
     * write it to the file, then remove the UserDefaults entry.
     */
    fun migrateFromUserDefaults(key: String, defaults: KeyValueStore) {
        val legacyData = defaults.getString(key, null) ?: return
        try {
            writeAtomically(legacyData)
            // The legacy entry is removed only after the file write succeeds, so a failed write
            // leaves it for a later retry.
            defaults.edit().remove(key).commit()
        } catch (e: Exception) {
            AppLogger.warning("GenericFileCache: migration write failed for '$key', keeping UserDefaults entry: ${e.message}")
        }
    }

    private fun writeAtomically(text: String) {
        SwiftCodable.writeAtomically(fileURL, text)
    }
}
