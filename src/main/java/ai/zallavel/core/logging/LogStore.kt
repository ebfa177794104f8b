package ai.zallavel.core.logging

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide rolling store of formatted log lines: an in-memory copy
 * capped at [MAX_ENTRIES]; when the cap is exceeded the oldest
 * [TRIM_COUNT] entries are dropped. (The persisted log file is separate and
 * governed by [LogFilePolicy] — this store is only the live tail.)
 */
object LogStore {
    const val MAX_ENTRIES = 5_000
    const val TRIM_COUNT = 500

    private val lock = Any()
    private val entries = ArrayList<String>()

    // Bumped on every mutation so observers can collect a single primitive
    // Flow instead of diffing the whole list.
    private val _revision = MutableStateFlow(0L)
    /**
     * Collectors get only the revision number and should call snapshot() to read the lines.
     */
    val revision: StateFlow<Long> = _revision.asStateFlow()

    /** Appends a pre-formatted, already-redacted line, trimming if over budget. */
    fun append(line: String) {
        synchronized(lock) {
            entries.add(line)
            if (entries.size > MAX_ENTRIES) {
                // At 5,001 entries the oldest 500 are removed, which leaves 4,501. Trimming in
                // batches means the list is not shifted on every append.
                entries.subList(0, TRIM_COUNT).clear()
            }
        }
        // The bump happens outside the lock, so two racing appends can read the same old value and
        // produce only one increment. Observers should treat revision as a change signal and not
        // as a count of lines.
        _revision.value = _revision.value + 1
    }

    /** A copy of the current entries, oldest first. */
    fun snapshot(): List<String> = synchronized(lock) { entries.toList() }

    fun clear() {
        synchronized(lock) { entries.clear() }
        _revision.value = _revision.value + 1
    }

    /** All entries joined by newlines, for export. */
    fun export(): String = synchronized(lock) { entries.joinToString("\n") }
}
