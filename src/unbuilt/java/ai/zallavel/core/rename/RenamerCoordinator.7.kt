package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class RenamerCoordinator(
    private val processingService: RenameProcessingService,
    private val fileRevealer: NSWorkspaceSeam,
    private val pasteboard: RenamePasteboard? = null,
    private val analytics: AnalyticsManagerSeam? = null,
    private val scope: CoroutineScope,
    private val results: MutableStateFlow<List<Result<RenamerResult>>>,
    private val beforeAfter: MutableStateFlow<List<BeforeAfterItem>>,
    private val selectedIndices: MutableStateFlow<Set<Int>>,
    private val lastUserActionDate: MutableStateFlow<Instant?>,
    private val sessionCompletedCount: MutableStateFlow<Int>,
    private val sessionTrashedCount: MutableStateFlow<Int>,
    private val conflictDetector: MutableStateFlow<ConflictDetector>,
    private val showSendFeedbackFlow: MutableSharedFlow<String>,
) {
    private var lastSelectedIndex: Int? = null
    suspend fun retryServiceUnavailableItems() {
        val indices = serviceUnavailableIndices()
        if (indices.isEmpty()) return

        // Snapshot the failed rows' inputs before mutating any state.
        val filesToRetry = indices.mapNotNull { i ->
            if (i >= beforeAfter.value.size) return@mapNotNull null
            val item = beforeAfter.value[i]
            RenamerInputFile(item.beforeURL, item.scopeURL)
        }

        // Remove the failed rows (and their slots in `results`) descending so lower indices stay valid.
        for (i in indices.sortedDescending()) {
            // Both lists are checked, so a row is removed only when it has a slot in each of them,
            // which keeps the two lists parallel.
            if (i >= beforeAfter.value.size || i >= results.value.size) continue
            removeRowAndResult(i)
        }
        // Removing rows shifts the positions of the remaining rows, so the old selection would
        // point at the wrong ones; it is cleared rather than remapped.
        selectedIndices.value = emptySet()
        dropRetryIfNothingLeft()

        // Indices that were past the end of `beforeAfter` add nothing here, so this can be empty
        // even when `indices` was not.
        if (filesToRetry.isNotEmpty()) {
            AppLogger.info("User-initiated retry of ${filesToRetry.size} file(s).")
            process(filesToRetry)
        }
    }

    fun clear() {
        cancelRetry()
        results.value = emptyList()
        beforeAfter.value = emptyList()
        selectedIndices.value = emptySet()
        // This resets the anchor for range selection together with the selection itself.
        lastSelectedIndex = null
        lastUserActionDate.value = null
        sessionCompletedCount.value = 0
        sessionTrashedCount.value = 0
        conflictDetector.value.clearConflicts()
    }

    /**
     * Adds a watcher-driven result to the live list. Items whose standardized input path is
     * already listed are skipped, so the same file never gets two rows.
     */
    fun addWatcherResult(item: BeforeAfterItem, result: Result<RenamerResult>) {
        // Paths are compared in standardized form, so two spellings of the same file still count
        // as a duplicate.
        val dup = beforeAfter.value.any { it.beforeURL.standardized() == item.beforeURL.standardized() }
        if (dup) return
        results.value = results.value + result
        beforeAfter.value = beforeAfter.value + item
        // Only completed items raise the session count and refresh the last-action time; rows
        // added in any other state leave both unchanged.
        if (item.state == ProcessingState.completed) {
            sessionCompletedCount.value += 1
            lastUserActionDate.value = Instant.now()
        }
    }

    // ── Context-menu / row actions ─────────────────────────────────
    fun revealInFinder(index: Int) {
        // Only the upper bound is checked, so callers must pass a non-negative index. The same
        // applies to the other row actions.
        if (index >= beforeAfter.value.size) return
        val item = beforeAfter.value[index]
        fileRevealer.activateFileViewerSelecting(listOf(item.beforeURL))
    }

    fun showOriginalFile(index: Int) {
        if (index >= beforeAfter.value.size) return
        val item = beforeAfter.value[index]
        val after = item.afterURL
        if (item.state == ProcessingState.completed && after != null) {
            fileRevealer.activateFileViewerSelecting(listOf(after))
        } else {
            fileRevealer.activateFileViewerSelecting(listOf(item.beforeURL))
        }
    }

    // ── Row context-menu actions ───────────────────────────────────

    fun copyNewFilename(index: Int) {
        if (index >= beforeAfter.value.size) return
        val item = beforeAfter.value[index]
        // Before a rename exists, the original name is copied instead, so the action always puts
        // some name on the pasteboard.
        val name = item.afterURL?.name ?: item.beforeURL.name
        pasteboard?.setString(name)
    }

    fun copyNewPath(index: Int) {
        if (index >= beforeAfter.value.size) return
        val item = beforeAfter.value[index]
        val path = item.afterURL?.path ?: item.beforeURL.path
        pasteboard?.setString(path)
    }

    fun copyOriginalFilename(index: Int) {
        if (index >= beforeAfter.value.size) return
        val item = beforeAfter.value[index]
        pasteboard?.setString(item.beforeURL.name)
    }

    /**
     * Reveals the row's file in the platform file manager: the renamed target when the row is
     * completed and has one, otherwise the original file.
     */
    fun smartRevealInFinder(index: Int) {
        if (index >= beforeAfter.value.size) return
        val item = beforeAfter.value[index]
        val after = item.afterURL
        if (item.state == ProcessingState.completed && after != null) {
            fileRevealer.activateFileViewerSelecting(listOf(after))
        } else {
            fileRevealer.activateFileViewerSelecting(listOf(item.beforeURL))
        }
    }

    /**
     * Asks the shell, via [showSendFeedbackFlow], to open the feedback sheet pre-filled with
     * diagnostics for this row, and reports the feature use to analytics.
     */
    fun reportProblem(index: Int) {
        if (index >= beforeAfter.value.size) return
        val item = beforeAfter.value[index]
        // A missing media type is sent as "unknown" both in the diagnostics text and in the
        // analytics event.
        val mediaType = item.mediaType?.rawValue ?: "unknown"
        val originalFilename = item.beforeURL.name
        val matchedName = item.afterURL?.name ?: "N/A"
        val diag = buildString {
            appendLine("Incorrect match")
            appendLine("Original filename: $originalFilename")
            appendLine("Matched as: $matchedName")
            appendLine("Media type: $mediaType")
            appendLine()
            // There is no trailing newline here, so the sheet opens with the cursor right after
            // this prompt, ready for the user to type the correct match.
            append("The correct match is: ")
        }
        // `tryEmit` does not suspend. It may fail to deliver if the flow has no buffer capacity
        // available, and its result is ignored.
        showSendFeedbackFlow.tryEmit(diag)
        scope.launch { analytics?.reportFeatureUsed("report_problem", mediaType) }
    }

    fun removeItem(index: Int) {
        if (index >= beforeAfter.value.size || index >= results.value.size) return
        removeRowAndResult(index)
        // Shift selection indices that were above the removed row down by one so a multi-select
        // stays accurate. Drop the removed row's own index.
        selectedIndices.value = selectedIndices.value.mapNotNull {
            when {
                it == index -> null
                it > index -> it - 1
                else -> it
            }
        }.toSet()
        dropRetryIfNothingLeft()
    }

    // ── Remove ─────────────────────────────────────────────────────
    /**
     * Removes the selected rows.
     *
     * Walks the selected indices **descending** so that removing row N doesn't shift row M's index
     * out from under us. Both `beforeAfter` and `results` are mutated together so the two lists
     * stay parallel. After the loop the selection is cleared entirely.
     */
    fun removeSelected() {
        for (i in selectedIndices.value.sortedDescending()) {
            if (i >= beforeAfter.value.size || i >= results.value.size) continue
            removeRowAndResult(i)
        }
        selectedIndices.value = emptySet()
        dropRetryIfNothingLeft()
    }

    // ── Language mismatch ──────────────────────────────────────────
    private suspend fun handleLanguageMismatch(item: BeforeAfterItem, result: Result<RenamerResult>, index: Int) {
        val rr = result.getOrNull() ?: return
        val mismatchInfo = processingService.checkLanguageMismatch(rr) ?: return
        val outcome = processingService.handleLanguageMismatch(mismatchInfo, rr, item.beforeURL)
        // This runs after a suspend call, and rows may have been removed or cleared in the
        // meantime. Only the upper bound is checked, so `index` is assumed to be non-negative.
        if (index < beforeAfter.value.size) {
            val removed = outcome is LanguageMismatchOutcome.Removed
            updateRow(index) { applyLanguageMismatchOutcome(item, outcome, removed, it) }
            // Only a `Removed` outcome counts toward the trashed total; other outcomes update the
            // row without changing the count.
            if (removed) sessionTrashedCount.value++
        }
    }
    // ── Conflict detection ─────────────────────────────────────────
    fun detectConflicts() {
        // Failed results are skipped, so conflicts are checked only among the successful renames.
        val successResults = results.value.mapNotNull { it.getOrNull() }
        conflictDetector.value.detectConflicts(successResults)
    }
}
