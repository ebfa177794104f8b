package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.notifications.NotificationCenterService
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RenamerCoordinator(
    private val history: HistoryStore,
    private val notifications: NotificationCenterService,
    private val analytics: AnalyticsManagerSeam?,
    private val scope: CoroutineScope,
    val results: MutableStateFlow<List<Result<RenamerResult>>>,
    val beforeAfter: MutableStateFlow<List<BeforeAfterItem>>,
    private val lastUserActionDate: MutableStateFlow<Instant?>,
    private val sessionCompletedCount: MutableStateFlow<Int>,
    private val sessionTrashedCount: MutableStateFlow<Int>,
    val retryCountdownSeconds: MutableStateFlow<Int>,
    val isAwaitingRetry: MutableStateFlow<Boolean>,
    private var retryURLs: Set<File>,
    private val retryDelaySeconds: Int
) {

    /**
     * When files moved, resets the session state, marks the moved rows
     * ready again and reports usage; the outcome is always reported.
     */
    private suspend fun applyUndoOutcome(
        outcome: UndoOutcome,
        action: UndoReport.Action,
        analyticsFeature: String
    ) {
        if (outcome.moved.isNotEmpty()) {
            // Any successful undo resets the session: the last-action time and both counters are
            // cleared.
            lastUserActionDate.value = null
            sessionCompletedCount.value = 0
            sessionTrashedCount.value = 0

            // This edits a copy of the list and publishes it once, so observers see a single
            // update. A moved record with no matching row is skipped.
            val beforeAfterList = beforeAfter.value.toMutableList()
            for (record in outcome.moved) {
                val index = beforeAfterList.indexOfFirst {
                    it.beforeURL == record.originalURL && it.afterURL == record.newURL
                }
                if (index >= 0) {
                    beforeAfterList[index] = beforeAfterList[index].copy(processingState = ProcessingState.ready)
                }
            }
            beforeAfter.value = beforeAfterList
            analytics?.reportFeatureUsed(analyticsFeature, "${outcome.moved.size} files")
        }
        // The outcome is reported even when nothing moved, so failures still produce a log entry
        // and a notification.
        reportUndoOutcome(outcome, action)
    }

    private fun reportUndoOutcome(outcome: UndoOutcome, action: UndoReport.Action) {
        val report = UndoReport.notification(action, outcome)
        // Each failure is logged on its own line before the summary notification goes out.
        for (failure in outcome.failures) {
            AppLogger.error("${action.displayName} could not move one file: ${desc(failure)}")
        }
        if (report.isFailure) {
            AppLogger.error("${report.title}: ${report.body}")
        } else {
            AppLogger.info("${report.title}: ${report.body}")
        }
        notifications.send(
            report.title,
            report.body,
            if (report.isFailure) NotificationCenterService.NotificationType.FAILURE else NotificationCenterService.NotificationType.SUCCESS
        )
    }

    suspend fun redo() {
        val lastBatch = history.undoneRecords.value.lastOrNull()
        if (lastBatch != null) {
            // Checks access to the paths of the newest undone batch before redoing it. If access
            // is denied, the method returns before the history changes.
            val ok = ensureAccess(
                record = lastBatch,
                getOriginal = { it.originalURL },
                getNew = { it.newURL },
                actionDescription = "redo",
                fullStopMessage = "Cannot redo.",
                alertTitle = "Redo Failed"
            )
            if (!ok) return
        }
        // A null outcome means there was no batch to redo. In that case nothing is reported or
        // notified.
        val outcome = history.redoLastBatch() ?: run {
            AppLogger.warning("No history to redo.")
            return
        }
        if (outcome.moved.isNotEmpty()) {
            // Redo counts as user activity and adds to the session totals, whereas undo resets
            // both.
            lastUserActionDate.value = Instant.now()
            sessionCompletedCount.value += outcome.moved.size

            val beforeAfterList = beforeAfter.value.toMutableList()
            for (record in outcome.moved) {
                // This matches on beforeURL alone, unlike undo, which also checks afterURL. Redo
                // gives the file a new afterURL, so the stored one may differ.
                val index = beforeAfterList.indexOfFirst { it.beforeURL == record.originalURL }
                if (index >= 0) {
                    beforeAfterList[index] = beforeAfterList[index].copy(
                        afterURL = record.newURL,
                        processingState = ProcessingState.completed
                    )
                }
            }
            beforeAfter.value = beforeAfterList
            analytics?.reportFeatureUsed("redo", "${outcome.moved.size} files")
        }
        reportUndoOutcome(outcome, UndoReport.Action.redo)
    }

    private var retryTask: Job? = null

    /**
     * Cancels the pending automatic retry and clears its countdown state.
     */
    fun cancelRetry() {
        retryTask?.cancel()
        retryTask = null
        retryURLs = emptySet()
        isAwaitingRetry.value = false
        retryCountdownSeconds.value = 0
    }

    /**
     * Indices of failed rows that were service-unavailable — the rows
     * the auto-retry should re-process after its countdown. Results and
     * beforeAfter share indices, so both lookups use the same index.
     */
    private fun serviceUnavailableIndices(): List<Int> {
        // Only indices that exist in both lists are checked, so a results list longer than
        // beforeAfter never indexes past the end.
        return results.value.indices.filter { i ->
            i < beforeAfter.value.size &&
                beforeAfter.value[i].outcome == BeforeAfterOutcome.failed &&
                (results.value[i].exceptionOrNull() as? OpenAIClient.OpenAIError)?.isServiceUnavailable == true
        }
    }

    /**
     * The pending retry's rows, re-derived from the URLs captured at
     * schedule time and the current service-unavailable rows.
     */
    private fun capturedRetryIndices(): List<Int> =
        resolveRetryRows(beforeAfter.value, retryURLs, serviceUnavailableIndices())

    /** Cancels the pending retry when none of its captured rows remain. */
    private fun dropRetryIfNothingLeft() {
        // Only acts while a retry is pending. Once no captured row is still failing as
        // service-unavailable, the countdown has nothing left to do and is cancelled.
        if (retryTask != null && capturedRetryIndices().isEmpty()) cancelRetry()
    }

    /**
     * Start (or replace) the auto-retry countdown for the failed rows
     * that are service-unavailable — none = no-op. The rows show a
     * countdown status while it runs. At zero, the rows are dropped and
     * re-processed as a fresh run.
     */
    private fun scheduleRetryIfNeeded() {
        val toRetry = serviceUnavailableIndices()
        if (toRetry.isEmpty()) return

        // Clears any countdown already running, so only one retry is ever pending and retryURLs
        // belongs to it alone.
        cancelRetry()
        // Captures URLs rather than indices, because indices shift when rows are removed during
        // the countdown.
        retryURLs = toRetry.map { beforeAfter.value[it].beforeURL }.toSet()
        isAwaitingRetry.value = true
        retryCountdownSeconds.value = retryDelaySeconds

        val updated = beforeAfter.value.toMutableList()
        for (i in toRetry) {
            updated[i] = updated[i].copy(statusText = "Renaming service unavailable — retrying automatically")
        }
        beforeAfter.value = updated

        retryTask = scope.launch {
            // Ticks once per second until the countdown reaches zero. With retryDelaySeconds of 90
            // the label reads "1m 30s" at first, then drops to "1m 29s" after the first tick.
            while (retryCountdownSeconds.value > 0) {
                delay(1000)
                // A cancel during the delay stops the loop here, before it can touch the countdown
                // or the rows that cancelRetry has just reset.
                if (!isActive) return@launch
                retryCountdownSeconds.value -= 1
                val m = retryCountdownSeconds.value / 60
                val s = retryCountdownSeconds.value % 60
                val timeLabel = if (m > 0) "${m}m ${s}s" else "${s}s"
                // Re-resolve each tick: rows can depart mid-countdown.
                val tick = beforeAfter.value.toMutableList()
                for (i in capturedRetryIndices()) {
                    tick[i] = tick[i].copy(statusText = "Renaming service unavailable — retrying in $timeLabel")
                }
                beforeAfter.value = tick
            }
            // Checks for cancellation again, so a cancel that lands after the last tick never
            // re-processes the rows.
            if (!isActive) return@launch
            isAwaitingRetry.value = false

            // Re-resolve once more from current state for the final set,
            // then drop the captured rows and re-run them as a fresh
            // request set.
            val indices = capturedRetryIndices()
            // Clears the captured URLs before the rows are removed, so later lookups no longer
            // treat those rows as pending.
            retryURLs = emptySet()
            // Builds the file list from the highest index down, so it follows the same order in
            // which the rows are removed below.
            val files = indices.reversed().map { i ->
                val item = beforeAfter.value[i]
                RenamerInputFile(url = item.beforeURL, scopeURL = item.scopeURL)
            }
            // Removes rows from the highest index down, so removing one row never shifts the
            // indices still waiting. The bounds check skips any index that no longer exists in
            // either list.
            for (i in indices.sortedDescending()) {
                if (i < beforeAfter.value.size && i < results.value.size) removeRowAndResult(i)
            }
            selectedIndices.value = emptySet()
            if (files.isNotEmpty()) {
                AppLogger.info("Auto-retrying ${files.size} file(s) after service unavailability.")
                process(files)
            }
        }
    }
}
