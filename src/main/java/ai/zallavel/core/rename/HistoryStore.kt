package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.server.RenameHistoryEntry
import ai.zallavel.core.server.RenameHistoryServerClient
import ai.zallavel.core.settings.MediaType
import ai.zallavel.core.settings.SettingsStore
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Records of the same (original, new) pair closer together than this are treated as duplicates. */
internal val DUPLICATE_WINDOW: Duration = Duration.ofSeconds(30)

/**
 * In-memory rename history owning all records and the undo/redo operations.
 *
 * Concurrency: undo/redo commands, `add`, and `clear` can all run on
 * different threads, so every mutating method is [Synchronized] on the
 * instance monitor.
 *
 * @param storageDirectory the base data directory under which the legacy
 *        `rename_history.json` is cleaned up.
 * @param settings granted and destination folder queries plus
 *        `noteLibraryFolder` when a batch is added.
 * @param renameHistoryServer CloudKit/server-side history mirror (best-effort).
 * @param workspace Finder seam for [revealInFinder]; null in tests.
 */
class HistoryStore(
    storageDirectory: File,
    private val settings: SettingsStore,
    private val renameHistoryServer: RenameHistoryServerClient,
    private val workspace: NSWorkspaceSeam? = null,
) {
    // Uses a SupervisorJob so one failed server sync does not cancel the scope and block later
    // syncs.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Each inner list is one batch; both stacks are replaced whole, never mutated in place, so
    // collectors see a new value each time.
    private val _records = MutableStateFlow<List<List<RenameRecord>>>(emptyList())
    private val _undoneRecords = MutableStateFlow<List<List<RenameRecord>>>(emptyList())

    /** Batches still applied to disk, oldest-first. The last one is the newest. */
    val records: StateFlow<List<List<RenameRecord>>> = _records.asStateFlow()

    /** Batches that were undone from disk and are available for redo, newest last. */
    val undoneRecords: StateFlow<List<List<RenameRecord>>> = _undoneRecords.asStateFlow()

    /** (originalURL, newURL) → date, for in-memory duplicate detection. */
    private val recentPairs = mutableMapOf<Pair<File, File>, Instant>()

    /** Legacy history file, deleted on construction; history is kept in memory only. */
    private val legacyPersistenceURL: File = File(storageDirectory, "rename_history.json")

    // Remove the legacy local history file on construction.
    init {
        clearPersistedHistory()
    }

    // MARK: - Private

    private fun clearPersistedHistory() {
        // Failures are swallowed, so a missing or locked legacy file never stops construction.
        runCatching { Files.deleteIfExists(legacyPersistenceURL.toPath()) }
    }

    /**
     * Removes [directory] if it contains only leftover files; granted and
     * destination folders are passed as protected roots.
     */
    private fun cleanupEmptyDirectory(directory: File) {
        try {
            // Granted and destination folders are never removed, even when they hold only
            // leftovers.
            val protectedRoots = (settings.grantedFolders +
                MediaType.entries.mapNotNull { settings.destinationFolder(it) })
                .map { File(it) }
            if (FolderLeftovers.removeIfOnlyLeftovers(directory, protectedRoots)) {
                AppLogger.info("Cleaned up empty directory: ${directory.name}")
            }
        } catch (e: Exception) {
            AppLogger.warning("Could not clean up directory ${directory.path}: ${e.message}")
        }
    }

    // MARK: - Public API

    /**
     * Add a batch of renamed items to history, filtering in-memory duplicates.
     */
    @Synchronized
    fun add(batch: List<RenameRecord>) {
        if (batch.isEmpty()) return

        val uniqueBatch = batch.filter { record ->
            val existing = recentPairs[Pair(record.originalURL, record.newURL)]
            // abs() means a record dated before the stored one is still a duplicate. For example,
            // stored 12:00:00 and incoming 12:00:29 are dropped, while 12:00:30 is kept.
            existing == null || Duration.between(existing, record.date).abs() >= DUPLICATE_WINDOW
        }
        if (uniqueBatch.isEmpty()) return

        for (record in uniqueBatch) {
            // Stamps survive until undo or clear, so the same pair is filtered again inside the
            // window even after it left the stacks.
            recentPairs[Pair(record.originalURL, record.newURL)] = record.date
        }

        // Record each destination folder as a library folder.
        for (record in uniqueBatch) {
            record.newURL.parentFile?.let { settings.noteLibraryFolder(it) }
        }

        _records.value = _records.value + listOf(uniqueBatch)
        // A new batch invalidates the redo stack, as in a usual undo/redo model.
        _undoneRecords.value = emptyList()
        // Runs after the lock is released; server errors never reach the caller.
        scope.launch {
            renameHistoryServer.saveBatchBestEffort(serverEntries(uniqueBatch))
            AppLogger.debug("Synced ${uniqueBatch.size} rename record(s) to CloudKit")
        }
    }

    /**
     * Undo the most recent batch. Returns null when no batch exists.
     * Per-item filesystem failures do not throw here; callers must inspect
     * [UndoOutcome].
     */
    @Synchronized
    fun undoLastBatch(): UndoOutcome? {
        // Only the newest batch is undone; null means nothing to undo, unlike an empty outcome.
        val batch = _records.value.lastOrNull() ?: return null

        val undone = mutableListOf<RenameRecord>()
        val errors = mutableListOf<Exception>()

        // Reversed so later moves in a batch are undone first, in case an earlier move depends on
        // a path a later one used.
        for (record in batch.reversed()) {
            try {
                moveBack(record)
                undone += record
            } catch (e: Exception) {
                errors += e
                AppLogger.error("Undo for item ${record.newURL.name} failed: ${e.message}")
            }
        }

        // When nothing moved, both stacks stay untouched and the whole batch remains applied.
        if (undone.isNotEmpty()) {
            val poppedBatch = _records.value.last()
            var nextRecords = _records.value.dropLast(1)
            val settlement = UndoSettlement.split(poppedBatch, undone)
            for (record in settlement.moved) {
                recentPairs.remove(Pair(record.originalURL, record.newURL))
            }
            if (settlement.unmoved.isNotEmpty()) {
                // Items that failed to move back stay on the applied stack as a smaller batch, so
                // undo can be tried again.
                nextRecords = nextRecords + listOf(settlement.unmoved)
            }
            _records.value = nextRecords
            if (settlement.moved.isNotEmpty()) {
                _undoneRecords.value = _undoneRecords.value + listOf(settlement.moved)
            }
        }

        return UndoOutcome(undone, errors)
    }

    /**
     * Undo every applied batch in one operation. Items that could not be
     * moved back stay in [records].
     */
    @Synchronized
    fun undoAll(): UndoOutcome? {
        if (_records.value.isEmpty()) return null

        val undone = mutableListOf<RenameRecord>()
        val errors = mutableListOf<Exception>()
        val remainingAppliedBatches = mutableListOf<List<RenameRecord>>()

        // Drains newest-first; each pass pops one batch, so the loop ends even if every move
        // fails.
        while (_records.value.isNotEmpty()) {
            val batch = _records.value.lastOrNull() ?: break
            val startIndex = undone.size
            for (record in batch.reversed()) {
                try {
                    moveBack(record)
                    undone += record
                } catch (e: Exception) {
                    errors += e
                    AppLogger.error("Undo for item ${record.newURL.name} failed: ${e.message}")
                }
            }

            val poppedBatch = _records.value.last()
            _records.value = _records.value.dropLast(1)
            // Only this batch's successes are passed on. For example, 3 earlier successes and 2
            // now give the slice from index 3 to 5.
            val batchUndone = undone.subList(startIndex, undone.size).toList()
            val settlement = UndoSettlement.split(poppedBatch, batchUndone)
            for (record in settlement.moved) {
                recentPairs.remove(Pair(record.originalURL, record.newURL))
            }
            if (settlement.unmoved.isNotEmpty()) {
                // Collected newest-first, so they are reversed at the end to keep the stack
                // oldest-first.
                remainingAppliedBatches += settlement.unmoved
            }
            if (settlement.moved.isNotEmpty()) {
                // Pushed in undo order, so the oldest batch ends up last and is redone first.
                _undoneRecords.value = _undoneRecords.value + listOf(settlement.moved)
            }
        }
        // Failed leftovers are restored here, because the loop emptied the stack.
        _records.value = remainingAppliedBatches.reversed()

        return UndoOutcome(undone, errors)
    }

    /**
     * Re-apply the most recently undone batch. Successful items return to the
     * applied stack; failed items stay in the redo stack for another attempt.
     */
    @Synchronized
    fun redoLastBatch(): UndoOutcome? {
        val batch = _undoneRecords.value.lastOrNull() ?: return null

        val redone = mutableListOf<RenameRecord>()
        val errors = mutableListOf<Exception>()

        // Forward order replays the original rename order.
        for (record in batch) {
            try {
                // A missing source becomes a per-item error, not a thrown exception for the whole
                // redo.
                if (!record.originalURL.exists()) {
                    throw UndoError.FileNotFound(record.originalURL)
                }
                val destinationDirectory = record.newURL.absoluteFile.parentFile
                try {
                    Files.createDirectories(destinationDirectory.toPath())
                } catch (e: Exception) {
                    // The cause is replaced by the typed error, so its message is lost.
                    throw UndoError.CouldNotCreateDirectory(destinationDirectory)
                }
                PathRules.retrying(PathRules.writeRetryDelaysMillis) {
                    StagedMove.move(record.originalURL, record.newURL)
                }
                redone += record
            } catch (e: Exception) {
                errors += e
                AppLogger.error("Redo for item ${record.originalURL.name} failed: ${e.message}")
            }
        }

        val redoBatch = _undoneRecords.value.last()
        var nextUndoneRecords = _undoneRecords.value.dropLast(1)
        val settlement = UndoSettlement.split(redoBatch, redone)

        if (settlement.moved.isNotEmpty()) {
            // Redone items form a new newest batch. The redo stack is not cleared here, unlike in
            // add.
            _records.value = _records.value + listOf(settlement.moved)
        }
        if (settlement.unmoved.isNotEmpty()) {
            // Failed items go back on top so the next redo retries them first.
            nextUndoneRecords = nextUndoneRecords + listOf(settlement.unmoved)
        }
        _undoneRecords.value = nextUndoneRecords

        return UndoOutcome(redone, errors)
    }

    /** Clear all history. */
    @Synchronized
    fun clear() {
        _records.value = emptyList()
        _undoneRecords.value = emptyList()
        // Clearing the pairs lets a just-cleared rename be recorded again at once.
        recentPairs.clear()
    }

    /** Reveal a file in Finder. */
    fun revealInFinder(url: File) {
        // Does nothing when no workspace seam is given.
        workspace?.activateFileViewerSelecting(listOf(url))
    }

    // MARK: - Helpers

    /** Move `record.newURL` back to `record.originalURL`, cleaning up the source parent if empty. */
    private fun moveBack(record: RenameRecord) {
        // Checked first, so a missing file fails before any directory is created.
        if (!record.newURL.exists()) {
            throw UndoError.FileNotFound(record.newURL)
        }

        // Ensure the original parent directory exists (should still be there, but defensive).
        val originalParent = record.originalURL.absoluteFile.parentFile
        try {
            Files.createDirectories(originalParent.toPath())
        } catch (e: Exception) {
            throw UndoError.CouldNotCreateDirectory(originalParent)
        }

        // Retry the move on transient write failures.
        PathRules.retrying(PathRules.writeRetryDelaysMillis) {
            StagedMove.move(record.newURL, record.originalURL)
        }

        // Clean up the new parent directory if it is left empty.
        cleanupEmptyDirectory(record.newURL.absoluteFile.parentFile)
    }

    private fun serverEntries(records: List<RenameRecord>): List<RenameHistoryEntry> =
        records.map { record ->
            // Size comes from the renamed file when it still exists.
            val size = if (record.newURL.exists()) record.newURL.length() else null
            RenameHistoryEntry(
                originalFileName = record.originalURL.name,
                renamedFileName = record.newURL.name,
                sourcePath = record.originalURL.absoluteFile.parentFile?.path ?: "",
                destinationPath = record.newURL.absoluteFile.parentFile?.path ?: "",
                mediaType = "unknown",
                tmdbId = record.tmdbId,
                dateProcessed = record.date.epochSecond +
                    record.date.nano / NANOS_PER_SECOND,
                fileSize = size,
            )
        }

    private companion object {
        const val NANOS_PER_SECOND = 1_000_000_000.0
    }
}
