package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.notifications.NotificationCenterService
import ai.zallavel.core.settings.ConflictPreferences
import ai.zallavel.core.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.time.Instant

// This file shows part 3 of 9 of the class RenamerCoordinator. This part runs the
// processing of the given media files: it collects the engine's results, checks for
// naming conflicts, schedules the filename reports and records the session outcome.
// Members of the class used here, declared in other parts:
//   suspend fun add(urls: List<out File>)
//   suspend fun applySelected()
//   private fun scheduleRetryIfNeeded()
//   suspend fun handleLanguageMismatch(item: BeforeAfterItem, result: Any?, index: Int)
//   fun detectConflicts()
//   companion object
class RenamerCoordinator(
    private val engine: AppRenamerEngine,
    private val settings: SettingsStore,
    internal val notifications: NotificationCenterService,
    private val analytics: AnalyticsManagerSeam? = null,
    private val scope: CoroutineScope,
) {
    // ── Public state ──────────────────────────────────────────────────────────────
    val processing = MutableStateFlow(false)
    val results = MutableStateFlow<List<Result<RenamerResult>>>(emptyList())
    val beforeAfter = MutableStateFlow<List<BeforeAfterItem>>(emptyList())
    val selectedIndices = MutableStateFlow<Set<Int>>(emptySet())

    private val lastUserActionDate = MutableStateFlow<Instant?>(null)
    private val sessionCompletedCount = MutableStateFlow(0)
    private val sessionTrashedCount = MutableStateFlow(0)
    private val conflictDetector = MutableStateFlow(ConflictDetector())
    private val conflictPreferences = MutableStateFlow(ConflictPreferences())

    private suspend fun process(inputURLs: List<RenamerInputFile>) {
        lastUserActionDate.value = null
        sessionCompletedCount.value = 0
        sessionTrashedCount.value = 0

        // Duplicates are judged by standardized path against rows already in the list, so the same
        // file given twice in one call is not filtered here.
        val existing = beforeAfter.value.map { it.beforeURL.standardized() }.toSet()

        val unique = inputURLs.filter { !existing.contains(it.fileURL.standardized()) }
        val skipped = inputURLs.size - unique.size
        if (skipped > 0) {
            notifications.send(
                "Duplicate Files Skipped",
                if (skipped == 1) "1 file was already in the list and has been ignored."
                else "$skipped files were already in the list and have been ignored.",
                NotificationCenterService.NotificationType.SUCCESS,
            )
        }

        val urls = unique.map { it.fileURL }
        // When everything was a duplicate, the skip notice is the only feedback. The log line is
        // written only when the call had no input at all.
        if (urls.isEmpty()) {
            if (inputURLs.isEmpty()) AppLogger.info("No media files found to process.")
            return
        }

        AppLogger.info("Starting processing of ${urls.size} media files.")
        processing.value = true

        val totalFiles = unique.size
        var processed = 0
        var successCount = 0
        var failures = 0
        var movies = 0
        var series = 0
        var anime = 0
        val processStartTime = System.nanoTime()

        val stream = engine.process(unique)
        // associate keeps the last scopeURL if two inputs share a fileURL.
        val filesDictionary = unique.associate { it.fileURL to it.scopeURL }
        // Rows from earlier runs stay in place; only the ones added by this run are handled below.
        val resultStartIndex = results.value.size

        stream.collect { result ->
            processed++

            val name = result.getOrNull()?.originalURL?.name
                ?: result.exceptionOrNull()?.message?.take(20)
                ?: "File $processed"

            if (result.isSuccess) {
                successCount++
            } else {
                val error = result.exceptionOrNull()
                error?.printStackTrace()
                AppLogger.error("Failed to process $name: ${error?.message}", "UPPCoordinator")
                failures++
            }

            // Failures are appended too, so results holds one row per engine output, unlike
            // beforeAfter.
            results.value = results.value + result

            val originals = result.getOrNull()?.originalURL
            val scopeURL = originals?.let { filesDictionary[it] }
            result.getOrNull()?.let { r ->
                val item = BeforeAfterItem(r, scopeURL = scopeURL)
                beforeAfter.value = beforeAfter.value + item

                AppLogger.debug(
                    "Result Added: ${r.originalURL.name} -> ${r.newURL.name}",
                    "UPPCoordinator"
                )

                when (r.contentType) {
                    ContentType.MOVIE -> movies++
                    ContentType.SERIES -> series++
                    ContentType.ANIME -> anime++
                    else -> {}
                }
            }

            notifications.sendProgress(name, processed, totalFiles, NotificationCenterService.ProgressPhase.PROCESSING)
        }

        // Runs after the stream completes so conflicts are checked across the whole batch, not per
        // file.
        detectConflicts()

        // Auto-apply runs only when both settings are on; otherwise rows stay unselected for
        // manual review.
        if (settings.autoApplyRenames && conflictPreferences.value.warnBeforeRenaming) {
            val detector = conflictDetector.value
            if (detector.hasConflicts.value) {
                AppLogger.warning("Detected ${detector.conflicts.value.size} naming " +
                    "conflicts affecting ${detector.totalConflictingFiles.value} files — " +
                    "skipping auto-apply for conflicting items.")
            }
            // Any file involved in a conflict is held back from auto-apply, while the
            // non-conflicting rows of the same run are still applied.
            val conflictingURLs = detector.conflicts.value
                .flatMap { it.files }
                .map { it.url }
                .toSet()
            // Index math assumes beforeAfter and results grow together, but beforeAfter only gets
            // rows for successful results. After a failure in this or an earlier run, realIndex
            // can point at a different result row than the one the item came from.
            beforeAfter.value.drop(resultStartIndex).forEachIndexed { index, item ->
                val realIndex = resultStartIndex + index
                val url = item.afterURL
                if (item.languageMismatch) {
                    val result = results.value[realIndex]
                    handleLanguageMismatch(item, result, realIndex)
                } else if (item.outcome == BeforeAfterOutcome.renamed && url != null &&
                    !conflictingURLs.contains(url)
                ) {
                    // Selection is replaced with this single row before each apply, so
                    // applySelected acts on one item at a time and any earlier user selection is
                    // discarded.
                    selectedIndices.value = setOf(realIndex)
                    applySelected()
                }
            }
        }

        val filenameMappings = results.value.drop(resultStartIndex).mapNotNull { result ->
            result.getOrNull()?.let { r -> r.originalURL.name to r.newURL.name }
        }
        if (filenameMappings.isNotEmpty()) {
            // Launched on the shared scope and not awaited, so processing finishes without waiting
            // for the 2 s delayed report.
            scope.launch {
                delay(2000L)
                analytics?.reportFinalFilenames(filenameMappings)
            }
        }

        processing.value = false

        // Nanoseconds to seconds, e.g. 2_500_000_000 ns gives 2.5.
        val processDuration = (System.nanoTime() - processStartTime) / 1_000_000_000.0
        analytics?.reportRenameSession(
            fileCount = totalFiles,
            success = successCount,
            failures = failures,
            movies = movies,
            series = series,
            anime = anime,
            processDurationSeconds = processDuration,
            autoApplyEnabled = settings.autoApplyRenames,
        )

        notifications.sendCompletion(successCount, failures)

        // A retry is scheduled only when at least one file failed in this run.
        if (failures > 0) {
            scheduleRetryIfNeeded()
        }
    }

}
