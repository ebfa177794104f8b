package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.notifications.NotificationCenterService
import ai.zallavel.core.settings.SettingsStore
import java.io.File

class RenamerCoordinator(
    private val processingService: RenameProcessingService,
    private val history: HistoryStore,
    private val settings: SettingsStore,
    internal val notifications: NotificationCenterService,
) {
    /**
     * Tracks the outcome of a batch apply loop: the records that were applied,
     * their indices, and the success and failure counts.
     */
    private class ApplyTally {
        val successfulRecords = mutableListOf<RenameRecord>()
        /**
         * Kept sorted so callers can walk the applied positions in batch order; a repeated index
         * is stored once while successCount still rises.
         */
        val successfullyAppliedIndices = sortedSetOf<Int>()
        var successCount = 0
        var failureCount = 0
    }

    /**
     * Checks write access to the source and destination folders of every record,
     * asking the user for access where it is missing. Returns false as soon as the
     * user denies access to a folder.
     */
    private suspend fun ensureAccess(
        records: List<RenameRecord>,
        sourceOf: (RenameRecord) -> File,
        destOf: (RenameRecord) -> File,
        kind: String,
        cannot: String,
        failedTitle: String,
    ): Boolean {
        for (record in records) {
            // A bare file name has no parent, so the file itself is used as the folder to check.
            val sourceDir = sourceOf(record).absoluteFile.parentFile ?: sourceOf(record).absoluteFile
            val destDir = destOf(record).absoluteFile.parentFile ?: destOf(record).absoluteFile
            if (!CoordinatorFolderAccess.hasAccess(settings, sourceDir, requireWrite = true)) {
                AppLogger.warning("Missing access to source directory for $kind: ${sourceDir.path}")
                if (!getWriteAccess(sourceDir)) {
                    AppLogger.error("User denied access to ${sourceDir.path}. $cannot")
                    notifications.send(
                        "$failedTitle",
                        "Permission denied for ${sourceDir.name}",
                        NotificationCenterService.NotificationType.FAILURE,
                    )
                    // One denial ends the check for all remaining records; later folders are not
                    // asked about.
                    return false
                }
            }
            if (!CoordinatorFolderAccess.hasAccess(settings, destDir, requireWrite = true)) {
                AppLogger.warning("Missing access to destination directory for $kind: ${destDir.path}")
                if (!getWriteAccess(destDir)) {
                    AppLogger.error("User denied access to ${destDir.path}. $cannot")
                    notifications.send(
                        "$failedTitle",
                        "Permission denied for ${destDir.name}",
                        NotificationCenterService.NotificationType.FAILURE,
                    )
                    return false
                }
            }
        }
        return true
    }

    /**
     * Asks the user for write access to [directoryToAccess] and, if granted,
     * retries the rename, recording the result in [tally]. Folder access started
     * for the nearest existing ancestor is stopped again afterwards.
     */
    private suspend fun requestAccessAndRetryRename(
        rr: RenamerResult,
        directoryToAccess: File,
        tally: ApplyTally,
        index: Int,
    ) {
        val granted = getWriteAccess(directoryToAccess)
        if (!granted) {
            AppLogger.error("User did not grant access for ${directoryToAccess.path}. Skipping rename.")
            // A denied retry counts as a failure but leaves successfullyAppliedIndices untouched,
            // so the index reads as not applied.
            tally.failureCount += 1
            return
        }

        AppLogger.info("Access granted. Retrying rename for ${rr.originalURL.name}.")

        // Walk up to the nearest ancestor that exists on disk.
        var dirToClean: File = directoryToAccess.absoluteFile
        // A path that was never created has no existing folder to hold access on, so this climbs
        // to the closest one that exists; at the filesystem root parentFile is null and the loop
        // stops there even if it does not exist.
        while (!dirToClean.exists()) {
            dirToClean = dirToClean.parentFile ?: break
        }

        val start = CoordinatorFolderAccess.hasAccess(settings, dirToClean, requireWrite = false)
        try {
            val record = processingService.applyRename(rr, RenameSource.manual)
            tally.successfulRecords.add(record)
            tally.successfullyAppliedIndices.add(index)
            tally.successCount += 1
        } catch (e: Exception) {
            AppLogger.error("Rename failed on retry for ${rr.originalURL.name}: $e.")
            tally.failureCount += 1
        } finally {
            // Access is stopped only when hasAccess reported it as started, so a folder that was
            // already open before this call stays open after a failed or successful retry.
            if (start) CoordinatorFolderAccess.stopAccessingIfNeeded(settings, dirToClean)
        }
    }

    /**
     * Undoes the most recent batch, first asking for access to the folders it
     * touches if that access is missing.
     */
    suspend fun undoLast() {
        val lastBatch = history.records.value.lastOrNull()
        // With empty history there is nothing to check, and undoLastBatch below reports that case
        // itself.
        if (lastBatch != null) {
            // For an undo the files move back, so the current newURL is the source and originalURL
            // is the destination.
            val canUndo = ensureAccess(
                lastBatch,
                sourceOf = { it.newURL },
                destOf = { it.originalURL },
                kind = "undo",
                cannot = "Cannot undo.",
                failedTitle = "Undo Failed",
            )
            if (!canUndo) return
        }

        val outcome = history.undoLastBatch()
        if (outcome == null) {
            AppLogger.warning("No history to undo.")
            return
        }
        applyUndoOutcome(outcome, UndoReport.Action.undo, analyticsFeature = "undo")
    }

    /** Undoes every batch in history, checking folder access for each batch first. */
    suspend fun undoAll() {
        // Every batch is checked before any is undone, so one denied folder stops the whole undo
        // with no partial rollback.
        for (batch in history.records.value) {
            val canUndo = ensureAccess(
                batch,
                sourceOf = { it.newURL },
                destOf = { it.originalURL },
                kind = "undo",
                cannot = "Cannot undo all.",
                failedTitle = "Undo All Failed",
            )
            if (!canUndo) return
        }

        val outcome = history.undoAll()
        if (outcome == null) {
            AppLogger.warning("No history to undo.")
            return
        }
        applyUndoOutcome(outcome, UndoReport.Action.undoAll, analyticsFeature = "undo_all")
    }
}
