package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.notifications.NotificationCenterService
import java.nio.file.AccessDeniedException
import java.time.Instant
import java.util.TreeSet
import kotlinx.coroutines.flow.MutableStateFlow

class RenamerCoordinator(
    private val processingService: RenameProcessingService,
    private val history: HistoryStore,
    val notifications: NotificationCenterService,
    private val analytics: AnalyticsManagerSeam?,
) {

    // --- State flows ---
    private val results = MutableStateFlow<List<Result<RenamerResult>>>(emptyList())
    private val beforeAfter = MutableStateFlow<List<BeforeAfterItem>>(emptyList())
    private val selectedIndices = MutableStateFlow<Set<Int>>(emptySet())
    private val lastUserActionDate = MutableStateFlow<Instant?>(null)
    private val sessionCompletedCount = MutableStateFlow(0)

    private class ApplyTally {
        val successfulRecords: MutableList<RenameRecord> = ArrayList()
        // A sorted set keeps each index once, even if the same row reaches the tally twice.
        val successfullyAppliedIndices: TreeSet<Int> = sortedSetOf()
        var successCount = 0
        var failureCount = 0
    }

    // --- Apply / Retry ---
    suspend fun applySelected() {
        if (selectedIndices.value.isEmpty()) return

        val tally = ApplyTally()
        // Only rows in the ready state are applied. Completed rows stay in the list, so without
        // this filter re-applying a selection would rename them again.
        val indicesToProcess = selectedIndices.value.filter { index ->
            index < beforeAfter.value.size && beforeAfter.value[index].state == ProcessingState.ready
        }

        for (index in indicesToProcess) {
            // Indices are checked against both lists because results and beforeAfter are separate
            // flows. Negative indices are rejected here, not by the filter above.
            if (index < 0 || index >= results.value.size || index >= beforeAfter.value.size) continue
            val rr = results.value[index].getOrNull() ?: continue
            // An unchanged name is skipped and counted as neither success nor failure.
            if (rr.newURL == rr.originalURL) continue

            try {
                val record = processingService.applyRename(rr, RenameSource.manual)
                tally.successfulRecords.add(record)
                tally.successfullyAppliedIndices.add(index)
                tally.successCount += 1
            } catch (e: AccessDeniedException) {
                AppLogger.warning("Permission error for ${rr.newURL.path}. Requesting access from user.")
                // A file with no parent, such as a root, falls back to the file itself.
                val directoryToAccess = rr.newURL.absoluteFile.parentFile ?: rr.newURL.absoluteFile
                // The tally and index are passed along so the retried rename can be counted in
                // this same run.
                requestAccessAndRetryRename(rr, directoryToAccess, tally, index)
            } catch (scopeError: RenamerError) {
                if (scopeError is RenamerError.SecurityScopeError) {
                    val permission = scopeError.permission
                    // Read errors point at the source folder, others at the destination folder.
                    val directoryToAccess = if (permission.contains("read")) {
                        rr.originalURL.absoluteFile.parentFile ?: rr.originalURL.absoluteFile
                    } else {
                        rr.newURL.absoluteFile.parentFile ?: rr.newURL.absoluteFile
                    }
                    AppLogger.warning(
                        "Security scope error ($permission) for ${scopeError.url.name}. " +
                            "Requesting access to ${directoryToAccess.path}."
                    )
                    requestAccessAndRetryRename(rr, directoryToAccess, tally, index)
                } else {
                    AppLogger.error("Failed to apply rename for ${rr.originalURL.name}: $scopeError.")
                    tally.failureCount += 1
                }
            } catch (error: Exception) {
                AppLogger.error("Failed to apply rename for ${rr.originalURL.name}: $error.")
                tally.failureCount += 1
            }
        }

        // History is written once per apply as a single batch, and never with an empty list.
        if (tally.successfulRecords.isNotEmpty()) {
            // Add the successful records to the history.
            history.add(tally.successfulRecords.toList())
        }

        if (tally.successCount > 0) {
            // Update session stats and timestamp.
            sessionCompletedCount.value = sessionCompletedCount.value + tally.successCount
            lastUserActionDate.value = Instant.now()
        }

        // Mark successful rows as completed; they stay in the list.
        if (tally.successfullyAppliedIndices.isNotEmpty()) {
            val newBeforeAfter = beforeAfter.value.toMutableList()
            for (index in tally.successfullyAppliedIndices) {
                if (index < newBeforeAfter.size) {
                    newBeforeAfter[index] = newBeforeAfter[index].copy(state = ProcessingState.completed)
                }
            }
            beforeAfter.value = newBeforeAfter
        }

        // Clear selection.
        selectedIndices.value = emptySet()

        val successCount = tally.successCount
        val failureCount = tally.failureCount

        if (successCount > 0) {
            // Report analytics on successful operations.
            analytics?.reportRename(successCount)
            // For example, three successes report "3 files".
            analytics?.reportFeatureUsed("apply_rename", "$successCount files")
        }

        // Provide user feedback.
        if (successCount > 0 && failureCount == 0) {
            notifications.send(
                title = "Renaming Complete",
                message = "Successfully renamed $successCount file(s).",
                type = NotificationCenterService.NotificationType.SUCCESS
            )
        } else if (successCount > 0 && failureCount > 0) {
            // Partial success
            notifications.send(
                title = "Renaming Partially Complete",
                message = "Renamed $successCount file(s), but $failureCount failed.",
                type = NotificationCenterService.NotificationType.FAILURE
            )
        } else if (successCount == 0 && failureCount > 0) {
            // Complete failure
            notifications.send(
                title = "Renaming Failed",
                message = "Failed to rename $failureCount file(s). Check logs for details.",
                type = NotificationCenterService.NotificationType.FAILURE
            )
        }
    }

    suspend fun retrySelected() {
        // Removing from the highest index down keeps the lower indices still in the list pointing
        // at the same rows. Ascending order would shift every later row after the first removal.
        val toRetryIndices = selectedIndices.value.sortedDescending()
        if (toRetryIndices.isEmpty()) return
        // The count reported here includes selected indices that later turn out to be out of
        // range.
        analytics?.reportFeatureUsed("retry", "${toRetryIndices.size} files")

        // Capture previous inputs for reprocessing
        val inputs = toRetryIndices.mapNotNull { idx ->
            if (idx >= beforeAfter.value.size) return@mapNotNull null
            val b = beforeAfter.value[idx]
            RenamerInputFile(b.beforeURL, b.scopeURL)
        }

        // Remove from BOTH arrays by highest index first to maintain alignment
        for (idx in toRetryIndices) {
            removeRowAndResult(idx)
        }

        selectedIndices.value = emptySet()
        // Selection is cleared even when no input survives, so a stale selection never outlives
        // the retry.
        dropRetryIfNothingLeft()

        if (inputs.isEmpty()) return
        process(inputs)
    }
}
