/*
 * Drives a batch renaming workflow for a UI. Picked or dropped files and folders are expanded into
 * media files and run through the engine, and each result is kept as a row in two parallel state
 * flows, results and beforeAfter, whose indices are kept aligned so that one index names one file
 * in both. Row actions read and rewrite those lists by index: apply, retry, remove, rematch,
 * manual match, conflict resolution and language-mismatch handling. Multi-row removals walk
 * indices from highest to lowest, and each removal path then shifts or clears selectedIndices.
 * Applied renames go to the history store in groups, which undo and redo replay after ensureAccess
 * and getWriteAccess have checked or requested folder access. Failures that report the service as
 * unavailable start a thirty-minute countdown that tracks its rows by source file, then removes
 * those rows and feeds them back through process as a fresh run.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.notifications.NotificationCenterService
import ai.zallavel.core.pipeline.OriginalLanguagePolicy
import ai.zallavel.core.settings.ConflictPreferences
import ai.zallavel.core.settings.ConflictResolutionStrategy
import ai.zallavel.core.settings.MatchInfo
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.settings.UserRematchRecord
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import java.io.File
import kotlin.jvm.internal.Ref
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.time.Instant
import java.util.Locale
import java.util.TreeSet
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Names the row to match by hand and the parsed details that pre-fill its search.
 * manualMatchableIndex produces it, and itemIndexToManuallyMatch stores it.
 */
data class ManualMatchInfo(
    val index: Int,
    val parsed: ParsedInfo,
)

/**
 * A row index to rematch, plus optional corrected parsed info to use for the
 * new search (null reuses the row's existing parsed info).
 */
data class RematchIndex(val index: Int, val parsed: ParsedInfo? = null)

/**
 * Coordinates renaming and holds the state the UI observes.
 */
class RenamerCoordinator(
    val engine: AppRenamerEngine,
    val processingService: RenameProcessingService,
    val history: HistoryStore,
    val settings: SettingsStore,
    val statistics: StatisticsStore,
    internal val notifications: NotificationCenterService,
    private val importPicker: ImportPicker,
    private val fileRevealer: NSWorkspaceSeam,
    internal val trasher: FileTrasher,
    private val pasteboard: RenamePasteboard? = null,
    private val folderAccessPicker: FolderAccessPicker? = null,
    private val analytics: AnalyticsManagerSeam? = null,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {

    /**
     * Every launch in this class runs in this scope. The SupervisorJob stops one failing child,
     * such as the retry countdown or a delayed analytics report, from cancelling the scope and its
     * other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + mainDispatcher)

    // ---- Observable state ----
    val processing = MutableStateFlow(false)
    /**
     * Holds one Result per row, success or failure, at the same index as the matching beforeAfter
     * row. The helpers below and every removal path change both lists together, so an index means
     * the same file in each.
     */
    val results = MutableStateFlow<List<Result<RenamerResult>>>(emptyList())
    /**
     * Rows shown to the user, each with its source path, scope file, proposed target, outcome,
     * message and processing state. A row stays ready until its rename is applied and is then
     * marked completed.
     */
    val beforeAfter = MutableStateFlow<List<BeforeAfterItem>>(emptyList())

    /** Whether the file importer is shown. */
    val isShowingFileImporter = MutableStateFlow(false)

    /** True while folders are being expanded into their files. */
    val isExpandingFolders = MutableStateFlow(false)

    /** Number of files found by the last folder expansion. */
    val expandedFileCount = MutableStateFlow(0)

    /**
     * Indices into both results and beforeAfter. Any code that removes rows must either clear this
     * set or shift the higher indices down, or the selection would point at different files.
     */
    val selectedIndices = MutableStateFlow<Set<Int>>(emptySet())
    var lastSelectedIndex: Int? = null

    /**
     * Set by userInitiatedRematch to the row whose alternatives are offered, and cleared by
     * acceptRematch before the engine is called.
     */
    val itemIndexToRematch = MutableStateFlow<RematchIndex?>(null)
    /**
     * Set by userInitiatedManualMatch from manualMatchableIndex, and cleared by acceptManualMatch
     * before the engine is called.
     */
    val itemIndexToManuallyMatch = MutableStateFlow<ManualMatchInfo?>(null)

    /** Active media-type filter; null means all types. */
    val activeMediaTypeFilter = MutableStateFlow<MediaType?>(null)

    // ---- Drag-and-drop state ----
    /** Whether files are being dragged over the window (drives the drop overlay). */
    val isDragTargeted = MutableStateFlow(false)

    // ---- Session state ----
    /** Timestamp of the last time the user interacted with the renamer UI. */
    val lastUserActionDate = MutableStateFlow<Instant?>(null)

    /** Session counters of completed renames and trashed files. */
    val sessionCompletedCount = MutableStateFlow(0)
    val sessionTrashedCount = MutableStateFlow(0)

    // ---- Auto-retry state ----
    val retryCountdownSeconds = MutableStateFlow(0)
    /**
     * True from scheduling until the countdown reaches zero or cancelRetry runs.
     * retryCountdownSeconds holds the seconds left while it is true.
     */
    val isAwaitingRetry = MutableStateFlow(false)
    /**
     * The running countdown coroutine, or null. Scheduling a new retry cancels the old one through
     * cancelRetry, so at most one countdown is kept here.
     */
    private var retryTask: Job? = null
    /**
     * Source files of the rows scheduled for auto-retry. Rows are found again by these paths
     * rather than by index, because removals during the countdown shift indices.
     */
    private var retryURLs: Set<File> = emptySet()
    /**
     * Countdown length in seconds: 30 × 60 = 1800, or thirty minutes.
     */
    private val retryDelaySeconds = 30 * 60

    /** One-shot feedback messages for the send-feedback flow. */
    private val showSendFeedbackFlow = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * Read-only view for the shell. The flow has no replay, so a message emitted while nothing
     * collects is dropped; the one-slot buffer lets tryEmit hand a message to a slow collector
     * without suspending.
     */
    val showSendFeedback: SharedFlow<String> get() = showSendFeedbackFlow

    // ---- Duplicate / conflict detection + resolution ----

    /** The duplicate / conflict detector. */
    val conflictDetector = MutableStateFlow(ConflictDetector())

    /** Whether the conflict-resolution sheet is currently presented. */
    val showingConflictResolution = MutableStateFlow(false)

    /** The user's conflict-handling preferences. */
    val conflictPreferences = MutableStateFlow(ConflictPreferences())

    /** File extensions treated as media files. */
    private val mediaFileExtensions = setOf("mkv", "mp4", "avi", "mov", "wmv", "flv", "webm", "mpg", "mpeg")

    // ---- Computed properties ----

    /**
     * Whether every selected row failed with an error that can be retried: an
     * OpenAI error, or one whose description mentions "busy", "timed out" or
     * "data couldn't be read".
     */
    val canRetrySelected: Boolean
        get() {
            val sel = selectedIndices.value
            // An empty selection gives false here; all on an empty set would otherwise return
            // true.
            if (sel.isEmpty()) return false
            val batch = beforeAfter.value
            val res = results.value
            // Every selected index must be in range of both lists, marked failed and backed by an
            // exception. A single row failing any check makes the whole answer false.
            return sel.all { idx ->
                if (idx >= batch.size) return@all false
                if (batch[idx].outcome != BeforeAfterOutcome.failed) return@all false
                if (idx >= res.size) return@all false
                val err = res[idx].exceptionOrNull() ?: return@all false
                if (err is OpenAIClient.OpenAIError) return@all true
                // Lowercased with Locale.ROOT so the phrase matching does not change with the
                // user's locale.
                val desc = err.desc().lowercase(Locale.ROOT)
                desc.contains("busy") ||
                    desc.contains("timed out") ||
                    desc.contains("data couldn't be read")
            }
        }

    /**
     * The single selected ready row whose result has more than one alternative
     * match, or null. Not limited to failed rows.
     */
    val rematchableIndex: Int?
        get() {
            val sel = selectedIndices.value
            // Exactly one row must be selected; a multi-selection gives null.
            if (sel.size != 1) return null
            val idx = sel.first()
            val res = results.value
            if (idx >= res.size) return null
            // A failed result has no alternatives to offer, so it gives null here.
            val value = res[idx].getOrNull() ?: return null
            val batch = beforeAfter.value
            // Only a ready row qualifies, so a row already marked completed gives null even when
            // it has several alternatives.
            return if (idx < batch.size && batch[idx].state == ProcessingState.ready &&
                value.alternativeResults.size > 1
            ) {
                idx
            } else {
                null
            }
        }

    /**
     * The single selected failed ready row that can open the manual match sheet,
     * plus the parsed info to pre-fill it, or null. Lookup and verification
     * failures reuse the parsed info they carry; permission failures give null;
     * other errors rebuild a movie ParsedInfo from the filename.
     */
    val manualMatchableIndex: ManualMatchInfo?
        get() {
            val sel = selectedIndices.value
            if (sel.size != 1) return null
            val idx = sel.first()
            val res = results.value
            if (idx >= res.size) return null
            // Only a row whose result is a failure can be matched by hand; a successful row gives
            // null.
            val err = res[idx].exceptionOrNull() ?: return null
            val batch = beforeAfter.value
            // The row must also still be in the ready state.
            if (idx >= batch.size || batch[idx].state != ProcessingState.ready) return null
            return when (err) {
                is RenamerError.TmdbLookupFailed -> ManualMatchInfo(idx, err.parsed)
                is RenamerError.MatchVerificationFailed -> ManualMatchInfo(idx, err.parsed)
                is RenamerError.SecurityScopeError, is RenamerError.PermissionRequired -> null
                else -> {
                    // Title is the filename without its extension, with "." and "_" as spaces.
                    val name = batch[idx].beforeURL.name
                    // Worked example: "Some.Film_2010.mkv" has its last dot before "mkv", which
                    // gives the base "Some.Film_2010" and the title "Some Film 2010". A name whose
                    // only dot is at position 0 keeps its whole text as the base.
                    val dot = name.lastIndexOf('.')
                    val base = if (dot > 0) name.substring(0, dot) else name
                    val title = base.replace(".", " ").replace("_", " ")
                    // Only the title and the movie media type are filled; the other parsed fields
                    // are left null.
                    val parsed = ParsedInfo(title, null, null, null, null, null, MediaType.movie)
                    ManualMatchInfo(idx, parsed)
                }
            }
        }

    // ---- Private row mutation helpers ----

    private fun updateRow(index: Int, transform: (BeforeAfterItem) -> BeforeAfterItem) {
        // A fresh list is assigned because a StateFlow only emits when the new value differs from
        // the old one, so an in-place change would never reach observers. The caller must pass an
        // index that is in range.
        beforeAfter.value = beforeAfter.value.toMutableList().also { it[index] = transform(it[index]) }
    }

    private fun setResult(index: Int, value: Result<RenamerResult>) {
        // Copies the list for the same reason as updateRow, so the changed result is emitted.
        results.value = results.value.toMutableList().also { it[index] = value }
    }

    private fun removeRowAndResult(index: Int) {
        // Removes the same index from both lists so they stay aligned. Callers that remove several
        // rows go from the highest index down, because each removal shifts every later index by
        // one.
        beforeAfter.value = beforeAfter.value.toMutableList().also { it.removeAt(index) }
        results.value = results.value.toMutableList().also { it.removeAt(index) }
    }


    /**
     * Shows the importer, then picks and processes the files on the scope, so the caller returns
     * at once.
     */
    fun importFiles() {
        isShowingFileImporter.value = true
        scope.launch {
            val urls = try {
                importPicker.pick()
            } finally {
                // Cleared in finally, so the importer flag drops even if picking throws.
                isShowingFileImporter.value = false
            }
            // A null or empty pick adds nothing.
            if (urls.isNullOrEmpty()) return@launch
            add(urls)
        }
    }

    fun handleDrop(files: List<File>): Boolean {
        // Clears the drop overlay at once. The files are expanded and processed later on the
        // scope, so the true returned here only reports that the drop was taken.
        isDragTargeted.value = false
        scope.launch {
            add(files)
        }
        return true
    }

    /**
     * Turns picked or dropped paths into media input files. An existing folder is walked
     * recursively, and an existing file is kept directly if its extension is a media one. Each
     * input file is paired with a scope file: the dropped folder for walked files, or the file
     * itself for a direct one.
     */
    private suspend fun expand(urls: List<File>): List<RenamerInputFile> {
        val allMediaFiles = mutableListOf<RenamerInputFile>()
        for (url in urls) {
            if (url.exists()) {
                // Remember access to the folder itself, or to the folder containing a single file
                val folderToBookmark = if (url.isDirectory) url else url.absoluteFile.parentFile ?: url
                CoordinatorFolderAccess.addGrantedFolder(settings, folderToBookmark)
            }
            if (url.exists()) {
                if (url.isDirectory) {
                    // An unreadable folder is logged and skipped, so none of its files are
                    // collected.
                    if (!url.canRead()) {
                        AppLogger.warning("Could not create file enumerator for folder: ${url.path}")
                        continue
                    }
                    // Walk the folder, skipping hidden entries below the root
                    val fileURLs = url.walkTopDown()
                        .onEnter { it == url || !it.isHidden }
                        .filter { it != url && !it.isHidden }
                    // onEnter keeps the walk out of hidden subfolders, and the filter drops hidden
                    // files and the root itself. For a dropped /media/Show, the file
                    // /media/Show/.cache/a.mkv is never visited.
                    for (fileURL : File in fileURLs) {
                        try {
                            if (fileURL.isFile) {
                                val ext = fileURL.extension.lowercase(Locale.ROOT)
                                if (mediaFileExtensions.contains(ext)) {
                                    allMediaFiles.add(RenamerInputFile(fileURL, url))
                                    // Published after each hit during a folder walk; files added
                                    // directly do not change it.
                                    expandedFileCount.value = allMediaFiles.size
                                }
                            }
                        } catch (_: SecurityException) {
                            // A security failure on one entry is logged and does not stop the
                            // walk.
                            AppLogger.warning("Could not read attributes for file: ${fileURL.path}")
                        }
                    }
                } else {
                    val ext = url.extension.lowercase(Locale.ROOT)
                    if (mediaFileExtensions.contains(ext)) {
                        allMediaFiles.add(RenamerInputFile(url, url))
                    }
                }
            } else {
                // A path that does not exist is logged and contributes nothing.
                AppLogger.warning("Could not access item at path: ${url.path}. Please verify permissions.")
            }
        }
        return allMediaFiles
    }

    /**
     * Resets the count so it only reflects this call. isExpandingFolders is true only while
     * expansion runs, and processing then starts on the expanded list.
     */
    suspend fun add(urls: List<File>) {
        isExpandingFolders.value = true
        expandedFileCount.value = 0
        val expanded = expand(urls)
        isExpandingFolders.value = false
        process(expanded)
    }

    private suspend fun process(inputURLs: List<RenamerInputFile>) {
        // The session counters restart with every run, including manual retries and auto-retries,
        // so they only count activity after this run.
        lastUserActionDate.value = null
        sessionCompletedCount.value = 0
        sessionTrashedCount.value = 0

        // Standardized paths make "/a/./b.mkv" and "/a/b.mkv" compare equal, so a file already
        // listed is matched however its path was written.
        val existing = beforeAfter.value.map { it.beforeURL.standardized() }.toSet()

        val unique = inputURLs.filter { !existing.contains(it.fileURL.standardized()) }
        // Example: 5 inputs with 2 already listed give skipped = 2 and the plural message.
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
        // Nothing new to run. The info line is only logged when expansion found no media at all,
        // not when every file was already listed.
        if (urls.isEmpty()) {
            if (inputURLs.isEmpty()) AppLogger.info("No media files found to process.")
            return
        }

        AppLogger.info("Starting processing of ${urls.size} media files.")
        // Stays true through collection, conflict detection and auto-apply, and is reset just
        // before the session analytics.
        processing.value = true

        val totalFiles = unique.size
        // The collector updates these counters as each file's result arrives.
        val processed = Ref.IntRef()
        val successCount = Ref.IntRef()
        val failures = Ref.IntRef()
        val movies = Ref.IntRef()
        val series = Ref.IntRef()
        val anime = Ref.IntRef()
        // Monotonic start time for the session duration reported below.
        val processStartTime = System.nanoTime()

        val stream = engine.process(unique)
        // Lets the collector attach each file's scope file to the row it builds.
        val filesDictionary = unique.associate { it.fileURL to it.scopeURL }
        // Rows from earlier runs stay in place; only the ones added by this run are handled below.
        val resultStartIndex = results.value.size

        // Each result becomes one row in both results and beforeAfter (failures too), so an index
        // names the same file in both lists.
        stream.collect(
            RenamerProcessCollector(filesDictionary, processed, successCount, this, movies, series, anime, failures, totalFiles),
        )

        // Conflicts are checked over all successful results, earlier runs included, before
        // auto-apply decides which rows to hold back.
        detectConflicts()

        // Auto-apply and language-mismatch handling only run when both settings are on. Otherwise
        // every new row waits in the ready state for the user.
        if (settings.autoApplyRenames && conflictPreferences.value.warnBeforeRenaming) {
            val detector = conflictDetector.value
            if (detector.hasConflicts.value) {
                AppLogger.warning("Detected ${detector.conflicts.value.size} naming " +
                    "conflicts affecting ${detector.totalConflictingFiles.value} files — " +
                    "skipping auto-apply for conflicting items.")
            }
            // Collects the paths of every file in every detected conflict. Rows are compared by
            // source path against this set, so a file that takes part in any conflict is left for
            // the user while the others go ahead.
            val conflictingURLs = detector.conflicts.value
                .flatMap { it.files }
                .map { it.url }
                .toSet()
            // beforeAfter and results grow together (the collector adds a row for every result,
            // failures included), so realIndex names the result the item came from.
            beforeAfter.value.drop(resultStartIndex).forEachIndexed { index, item ->
                val realIndex = resultStartIndex + index
                val url = item.afterURL
                // A row flagged for language mismatch goes to the mismatch handling instead, and
                // this loop never auto-applies it.
                if (item.languageMismatch) {
                    val result = results.value[realIndex]
                    handleLanguageMismatch(item, result, realIndex)
                } else if (item.outcome == BeforeAfterOutcome.renamed && url != null &&
                    !conflictingURLs.contains(item.beforeURL)
                ) {
                    // Each eligible row is applied on its own. Selecting just that index lets
                    // applySelected rename it, pass one record to history, mark the row completed,
                    // clear the selection and send its own notification.
                    selectedIndices.value = setOf(realIndex)
                    applySelected()
                }
            }
        }

        // Pairs the original and proposed names of each successful result from this run; A.mkv
        // renamed to B.mkv gives ("A.mkv", "B.mkv").
        val filenameMappings = results.value.drop(resultStartIndex).mapNotNull { result ->
            result.getOrNull()?.let { r -> r.originalURL.name to r.newURL.name }
        }
        if (filenameMappings.isNotEmpty()) {
            // Reported from a separate coroutine after a two-second delay, so process goes on
            // without waiting for the analytics call.
            scope.launch {
                delay(2000L)
                analytics?.reportFinalFilenames(filenameMappings)
            }
        }

        processing.value = false

        // Converts nanoseconds to seconds: 2_500_000_000 ns gives 2.5.
        val processDuration = (System.nanoTime() - processStartTime) / 1_000_000_000.0
        analytics?.reportRenameSession(
            fileCount = totalFiles,
            successCount = successCount.element,
            failedCount = failures.element,
            movieCount = movies.element,
            seriesCount = series.element,
            animeCount = anime.element,
            duration = processDuration,
            wasAutomatic = settings.autoApplyRenames,
        )

        notifications.sendCompletion(successCount.element, failures.element)

        // Any failure leads to a check, but a countdown only starts if some failed row reports the
        // service as unavailable.
        if (failures.element > 0) {
            scheduleRetryIfNeeded()
        }
    }


    /**
     * Running totals for one applySelected call, filled by both the direct rename and the
     * access-and-retry path. The sorted set makes the completed-row update below walk indices in
     * ascending order.
     */
    private class ApplyTally {
        val successfulRecords: MutableList<RenameRecord> = ArrayList()
        val successfullyAppliedIndices: TreeSet<Int> = sortedSetOf()
        var successCount = 0
        var failureCount = 0
    }

    // --- Apply / Retry ---
    suspend fun applySelected() {
        // Applies the proposed renames of the selected ready rows on disk; an empty selection does
        // nothing.
        if (selectedIndices.value.isEmpty()) return

        val tally = ApplyTally()
        // Completed rows are filtered out here, so a row already renamed is not applied twice.
        val indicesToProcess = selectedIndices.value.filter { index ->
            index < beforeAfter.value.size && beforeAfter.value[index].state == ProcessingState.ready
        }

        for (index in indicesToProcess) {
            // Bounds are checked again against both lists before the result is read.
            if (index < 0 || index >= results.value.size || index >= beforeAfter.value.size) continue
            // A failed row has nothing to apply; it is skipped and not counted as a failure.
            val rr = results.value[index].getOrNull() ?: continue
            // A result whose target equals its source is skipped and counted neither way.
            if (rr.newURL == rr.originalURL) continue

            try {
                val record = processingService.applyRename(rr, RenameSource.manual)
                tally.successfulRecords.add(record)
                tally.successfullyAppliedIndices.add(index)
                tally.successCount += 1
            } catch (e: AccessDeniedException) {
                AppLogger.warning("Permission error for ${rr.newURL.path}. Requesting access from user.")
                // Access is asked for the folder that will hold the renamed file, or for the
                // target itself when it has no parent.
                val directoryToAccess = rr.newURL.absoluteFile.parentFile ?: rr.newURL.absoluteFile
                requestAccessAndRetryRename(rr, directoryToAccess, tally, index)
            } catch (scopeError: RenamerError) {
                // Only security-scope errors lead to an access request; any other renamer error
                // counts as one failure.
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
                // Any other exception counts as one failure, and the loop carries on with the next
                // row.
                AppLogger.error("Failed to apply rename for ${rr.originalURL.name}: $error.")
                tally.failureCount += 1
            }
        }

        // All records that succeeded in this call reach history together; undoLast later takes the
        // last such group as one unit.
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
            analytics?.reportFeatureUsed("apply_rename", "$successCount files")
        }

        // Provide user feedback.
        if (successCount > 0 && failureCount == 0) {
            // There are three cases: all succeeded, some failed, or all failed. When both counts
            // are zero, for instance when no selected row had anything to rename, no notification
            // is sent.
            notifications.send(
                title = "Renaming Complete",
                body = "Successfully renamed $successCount file(s).",
                type = NotificationCenterService.NotificationType.SUCCESS
            )
        } else if (successCount > 0 && failureCount > 0) {
            // Partial success
            notifications.send(
                title = "Renaming Partially Complete",
                body = "Renamed $successCount file(s), but $failureCount failed.",
                type = NotificationCenterService.NotificationType.FAILURE
            )
        } else if (successCount == 0 && failureCount > 0) {
            // Complete failure
            notifications.send(
                title = "Renaming Failed",
                body = "Failed to rename $failureCount file(s). Check logs for details.",
                type = NotificationCenterService.NotificationType.FAILURE
            )
        }
    }

    /**
     * Re-runs the selected rows from scratch, whatever their outcome. Inputs are captured, the
     * rows are removed, and the files are processed as a new run whose rows are appended at the
     * end of the list.
     */
    suspend fun retrySelected() {
        // Descending order means removing one index never shifts an index still waiting to be
        // removed. With {2, 5}, row 5 goes first and row 2 keeps its position.
        val toRetryIndices = selectedIndices.value.sortedDescending()
        if (toRetryIndices.isEmpty()) return
        analytics?.reportFeatureUsed("retry", "${toRetryIndices.size} files")

        // Capture previous inputs for reprocessing
        val inputs = toRetryIndices.mapNotNull { idx ->
            if (idx >= beforeAfter.value.size) return@mapNotNull null
            val b = beforeAfter.value[idx]
            // Inputs are read before any removal; afterwards these indices point at other rows or
            // past the end.
            RenamerInputFile(b.beforeURL, b.scopeURL)
        }

        // Remove from BOTH arrays by highest index first to maintain alignment
        for (idx in toRetryIndices) {
            removeRowAndResult(idx)
        }

        selectedIndices.value = emptySet()
        // Cancels a pending auto-retry if none of the rows it captured are left.
        dropRetryIfNothingLeft()

        if (inputs.isEmpty()) return
        // The rows are already gone, so the duplicate check in process does not skip these files.
        process(inputs)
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
        // Each record contributes the parent folders of its source and destination. Check-only
        // mode starts no access, and only a missing grant leads to a write-access prompt.
        for (record in records) {
            val sourceDir = sourceOf(record).absoluteFile.parentFile ?: sourceOf(record).absoluteFile
            val destDir = destOf(record).absoluteFile.parentFile ?: destOf(record).absoluteFile
            if (!CoordinatorFolderAccess.hasAccess(settings, sourceDir, checkOnly = true)) {
                AppLogger.warning("Missing access to source directory for $kind: ${sourceDir.path}")
                if (!getWriteAccess(sourceDir)) {
                    AppLogger.error("User denied access to ${sourceDir.path}. $cannot")
                    notifications.send(
                        "$failedTitle",
                        "Permission denied for ${sourceDir.name}",
                        NotificationCenterService.NotificationType.FAILURE,
                    )
                    // Stops at the first denial, so later records are not checked and the caller
                    // moves nothing.
                    return false
                }
            }
            if (!CoordinatorFolderAccess.hasAccess(settings, destDir, checkOnly = true)) {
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
        // A denied request counts as one failure for this row.
        val granted = getWriteAccess(directoryToAccess)
        if (!granted) {
            AppLogger.error("User did not grant access for ${directoryToAccess.path}. Skipping rename.")
            tally.failureCount += 1
            return
        }

        AppLogger.info("Access granted. Retrying rename for ${rr.originalURL.name}.")

        // Walk up to the nearest ancestor that exists on disk.
        var dirToClean: File = directoryToAccess.absoluteFile
        // Walks up because the target folder may not exist yet. For /m/New/Sub where only /m
        // exists, dirToClean becomes /m.
        while (!dirToClean.exists()) {
            dirToClean = dirToClean.parentFile ?: break
        }

        // Non-check mode starts access. Stopping in finally, and only when access started, keeps
        // starts and stops paired even if the rename throws.
        val start = CoordinatorFolderAccess.hasAccess(settings, dirToClean, checkOnly = false)
        try {
            val record = processingService.applyRename(rr, RenameSource.manual)
            tally.successfulRecords.add(record)
            tally.successfullyAppliedIndices.add(index)
            tally.successCount += 1
        } catch (e: Exception) {
            AppLogger.error("Rename failed on retry for ${rr.originalURL.name}: $e.")
            tally.failureCount += 1
        } finally {
            if (start) CoordinatorFolderAccess.stopAccessingIfNeeded(settings, dirToClean)
        }
    }

    /**
     * Undoes the most recent batch, first asking for access to the folders it
     * touches if that access is missing.
     */
    suspend fun undoLast() {
        // The last batch is only read here, so access can be checked before history changes. With
        // no batch at all, undoLastBatch below reports that there is nothing to undo.
        val lastBatch = history.records.value.lastOrNull()
        if (lastBatch != null) {
            // Undo moves a file from its renamed path back to its original one, so newURL gives
            // the source folder and originalURL the destination folder.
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

        // A null outcome means there was nothing to undo.
        val outcome = history.undoLastBatch()
        if (outcome == null) {
            AppLogger.warning("No history to undo.")
            return
        }
        applyUndoOutcome(outcome, UndoReport.Action.undo, analyticsFeature = "undo")
    }

    /** Undoes every batch in history, checking folder access for each batch first. */
    suspend fun undoAll() {
        // Every batch is checked before any is undone, so one denied folder stops the whole
        // operation before any file moves.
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


    /**
     * When files moved, resets the session state, marks the moved rows
     * ready again and reports usage; the outcome is always reported.
     */
    private suspend fun applyUndoOutcome(
        outcome: UndoOutcome,
        action: UndoReport.Action,
        analyticsFeature: String
    ) {
        // When no file moved, the rows and counters stay as they are, but the report below still
        // runs so failures are shown.
        if (outcome.moved.isNotEmpty()) {
            lastUserActionDate.value = null
            sessionCompletedCount.value = 0
            sessionTrashedCount.value = 0

            val beforeAfterList = beforeAfter.value.toMutableList()
            for (record in outcome.moved) {
                // A row matches only if both its source and its target equal the record's, so a
                // row pointed at a different target since the rename is left alone.
                val index = beforeAfterList.indexOfFirst {
                    it.beforeURL == record.originalURL && it.afterURL == record.newURL
                }
                if (index >= 0) {
                    // Set back to ready so the row can be applied again.
                    beforeAfterList[index] = beforeAfterList[index].copy(state = ProcessingState.ready)
                }
            }
            beforeAfter.value = beforeAfterList
            analytics?.reportFeatureUsed(analyticsFeature, "${outcome.moved.size} files")
        }
        reportUndoOutcome(outcome, action)
    }

    /**
     * Logs each per-file failure, then logs and sends the summary built by UndoReport. Its
     * isFailure flag picks both the log level and the notification type.
     */
    private fun reportUndoOutcome(outcome: UndoOutcome, action: UndoReport.Action) {
        val report = UndoReport.notification(action, outcome)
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

    /**
     * Mirrors undoLast. Access is checked with originalURL as the source and newURL as the
     * destination, because redo moves files back to their renamed paths.
     */
    suspend fun redo() {
        val lastBatch = history.undoneRecords.value.lastOrNull()
        if (lastBatch != null) {
            val ok = ensureAccess(
                lastBatch,
                sourceOf = { it.originalURL },
                destOf = { it.newURL },
                kind = "redo",
                cannot = "Cannot redo.",
                failedTitle = "Redo Failed",
            )
            if (!ok) return
        }
        val outcome = history.redoLastBatch() ?: run {
            AppLogger.warning("No history to redo.")
            return
        }
        if (outcome.moved.isNotEmpty()) {
            lastUserActionDate.value = Instant.now()
            // Unlike undo, redo adds the moved count to the session total instead of resetting it.
            sessionCompletedCount.value += outcome.moved.size

            val beforeAfterList = beforeAfter.value.toMutableList()
            for (record in outcome.moved) {
                // Rows are matched by source path only, and the target is taken from the record,
                // so the row ends up showing the redone path as completed.
                val index = beforeAfterList.indexOfFirst { it.beforeURL == record.originalURL }
                if (index >= 0) {
                    beforeAfterList[index] = beforeAfterList[index].copy(
                        afterURL = record.newURL,
                        state = ProcessingState.completed
                    )
                }
            }
            beforeAfter.value = beforeAfterList
            analytics?.reportFeatureUsed("redo", "${outcome.moved.size} files")
        }
        reportUndoOutcome(outcome, UndoReport.Action.redo)
    }


    /**
     * Cancels the pending automatic retry and clears its countdown state.
     */
    fun cancelRetry() {
        // With nothing pending, this only resets the flags and the captured paths.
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
        // Returns ascending indices. A failed row with any other kind of error, or with an OpenAI
        // error whose service-unavailable flag is false, is left out.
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
        // A captured row that is still listed but no longer failing as service-unavailable also
        // drops out, so the countdown is cancelled once none of its rows qualify.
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

        // A new schedule replaces any pending one. The captured set becomes every currently
        // service-unavailable row, older ones included.
        cancelRetry()
        // The rows are captured by source path; see retryURLs.
        retryURLs = toRetry.map { beforeAfter.value[it].beforeURL }.toSet()
        isAwaitingRetry.value = true
        retryCountdownSeconds.value = retryDelaySeconds

        val updated = beforeAfter.value.toMutableList()
        for (i in toRetry) {
            updated[i] = updated[i].copy(message = "Renaming service unavailable — retrying automatically")
        }
        beforeAfter.value = updated

        retryTask = scope.launch {
            while (retryCountdownSeconds.value > 0) {
                // Ticks once a second. The isActive check ends the loop as soon as cancelRetry has
                // cancelled the job.
                delay(1000)
                if (!isActive) return@launch
                retryCountdownSeconds.value -= 1
                // Example: 1799 seconds left gives m = 29 and s = 59, shown as "29m 59s"; 45
                // seconds gives "45s".
                val m = retryCountdownSeconds.value / 60
                val s = retryCountdownSeconds.value % 60
                val timeLabel = if (m > 0) "${m}m ${s}s" else "${s}s"
                // Re-resolve each tick: rows can depart mid-countdown.
                val tick = beforeAfter.value.toMutableList()
                for (i in capturedRetryIndices()) {
                    tick[i] = tick[i].copy(message = "Renaming service unavailable — retrying in $timeLabel")
                }
                beforeAfter.value = tick
            }
            // A cancellation during the last tick must not start the re-run.
            if (!isActive) return@launch
            isAwaitingRetry.value = false

            // Re-resolve once more from current state for the final set,
            // then drop the captured rows and re-run them as a fresh
            // request set.
            val indices = capturedRetryIndices()
            retryURLs = emptySet()
            // The indices are ascending, so reversed lists the files from the highest row down.
            // They are read before the removals below change the rows.
            val files = indices.reversed().map { i ->
                val item = beforeAfter.value[i]
                RenamerInputFile(fileURL = item.beforeURL, scopeURL = item.scopeURL)
            }
            for (i in indices.sortedDescending()) {
                // Removal from the highest index keeps the lower captured indices pointing at
                // their rows.
                if (i < beforeAfter.value.size && i < results.value.size) removeRowAndResult(i)
            }
            selectedIndices.value = emptySet()
            if (files.isNotEmpty()) {
                AppLogger.info("Auto-retrying ${files.size} file(s) after service unavailability.")
                // The re-run can schedule a new countdown itself if the service is still
                // unavailable.
                process(files)
            }
        }
    }

    /**
     * Does the same re-run as the countdown's final step, but at the user's request, and covers
     * every service-unavailable row, not only the captured ones.
     */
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
            if (i >= beforeAfter.value.size || i >= results.value.size) continue
            removeRowAndResult(i)
        }
        selectedIndices.value = emptySet()
        // If these were the rows the countdown was waiting for, it is cancelled, since none of its
        // rows remain.
        dropRetryIfNothingLeft()

        if (filesToRetry.isNotEmpty()) {
            AppLogger.info("User-initiated retry of ${filesToRetry.size} file(s).")
            process(filesToRetry)
        }
    }

    fun clear() {
        // The countdown is cancelled first, so no tick or re-run acts on the emptied lists.
        cancelRetry()
        results.value = emptyList()
        beforeAfter.value = emptyList()
        selectedIndices.value = emptySet()
        lastSelectedIndex = null
        lastUserActionDate.value = null
        sessionCompletedCount.value = 0
        sessionTrashedCount.value = 0
        // Clears the conflicts inside the current detector; the flow keeps holding the same
        // detector object.
        conflictDetector.value.clearConflicts()
    }

    /**
     * Adds a watcher-driven result to the live list. Items whose standardized input path is
     * already listed are skipped, so the same file never gets two rows.
     */
    fun addWatcherResult(item: BeforeAfterItem, result: Result<RenamerResult>) {
        val dup = beforeAfter.value.any { it.beforeURL.standardized() == item.beforeURL.standardized() }
        if (dup) return
        // The result and the row are appended together, which keeps both lists aligned at the new
        // last index.
        results.value = results.value + result
        beforeAfter.value = beforeAfter.value + item
        // Only a row that arrives already completed counts towards the session total and the
        // last-action time.
        if (item.state == ProcessingState.completed) {
            sessionCompletedCount.value += 1
            lastUserActionDate.value = Instant.now()
        }
    }

    // ── Context-menu / row actions ─────────────────────────────────
    fun revealInFinder(index: Int) {
        if (index >= beforeAfter.value.size) return
        val item = beforeAfter.value[index]
        // Always selects the source path, whatever the row's state.
        fileRevealer.activateFileViewerSelecting(listOf(item.beforeURL))
    }

    /**
     * Selects the renamed target for a completed row that has one, otherwise the source file.
     */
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
        // Falls back to the current name when the row has no proposed target, for example a failed
        // row.
        val name = item.afterURL?.name ?: item.beforeURL.name
        // Without a pasteboard, nothing is copied.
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
        // A row without a media type is reported as "unknown", and a row without a target as
        // "N/A".
        val mediaType = item.mediaType?.rawValue ?: "unknown"
        val originalFilename = item.beforeURL.name
        val matchedName = item.afterURL?.name ?: "N/A"
        val diag = buildString {
            appendLine("Incorrect match")
            appendLine("Original filename: $originalFilename")
            appendLine("Matched as: $matchedName")
            appendLine("Media type: $mediaType")
            appendLine()
            // The text ends right after this prompt, with no line break after it.
            append("The correct match is: ")
        }
        showSendFeedbackFlow.tryEmit(diag)
        // Reported on the scope, so the caller does not wait for analytics.
        scope.launch { analytics?.reportFeatureUsed("report_problem", mediaType) }
    }

    fun removeItem(index: Int) {
        // Both lists must hold the index, or nothing is removed.
        if (index >= beforeAfter.value.size || index >= results.value.size) return
        removeRowAndResult(index)
        // Shift selection indices that were above the removed row down by one so a multi-select
        // stays accurate. Drop the removed row's own index.
        selectedIndices.value = selectedIndices.value.mapNotNull {
            // Example: removing row 2 while {1, 2, 5} is selected leaves {1, 4}.
            when {
                it == index -> null
                it > index -> it - 1
                else -> it
            }
        }.toSet()
        // The removed row may have been the last row the countdown captured.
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
        // Cancels the auto-retry if none of its captured rows survived the removal.
        dropRetryIfNothingLeft()
    }

    // ── Language mismatch ──────────────────────────────────────────
    internal suspend fun handleLanguageMismatch(item: BeforeAfterItem, result: Result<RenamerResult>, index: Int) {
        // A failed result, or one the service finds no mismatch for, leaves the row unchanged.
        val rr = result.getOrNull() ?: return
        val mismatchInfo = processingService.checkLanguageMismatch(rr) ?: return
        // The service decides what happens to the file at the row's source path. A Removed outcome
        // marks the row done and adds one to the session's trashed count.
        val outcome = processingService.handleLanguageMismatch(mismatchInfo, rr, item.beforeURL)
        // The row is only updated while its index is still in range.
        if (index < beforeAfter.value.size) {
            val removed = outcome is LanguageMismatchOutcome.Removed
            updateRow(index) { applyLanguageMismatchOutcome(item, outcome, removed, it) }
            if (removed) sessionTrashedCount.value++
        }
    }

    /**
     * The row after a language-mismatch decision: its message states the outcome; a removed file
     * leaves the row completed and failed, so it is never applied, while a kept file stays ready.
     */
    private fun applyLanguageMismatchOutcome(
        item: BeforeAfterItem,
        outcome: LanguageMismatchOutcome,
        removed: Boolean,
        current: BeforeAfterItem,
    ): BeforeAfterItem = current.copy(
        message = outcome.summary,
        languageMismatch = item.languageMismatch,
        outcome = if (removed) BeforeAfterOutcome.failed else current.outcome,
        state = if (removed) ProcessingState.completed else current.state,
    )
    // ── Conflict detection ─────────────────────────────────────────
    fun detectConflicts() {
        // Failed rows have no target name, so they take no part in detection.
        val successResults = results.value.mapNotNull { it.getOrNull() }
        conflictDetector.value.detectConflicts(successResults)
    }

    suspend fun resolveConflicts(strategy: ConflictResolutionStrategy) {
        // Each conflict is resolved with the chosen strategy into files to rename and files to
        // skip.
        val resolver = ConflictResolver()
        for (conflict in conflictDetector.value.conflicts.value) {
            val resolution = resolver.resolve(conflict, strategy)
            resolution.resolvedFiles.forEach { resolvedFile ->
                val index = results.value.indexOfFirst { it.getOrNull()?.originalURL == resolvedFile.original.url }
                // A row is found by source path, taking the first match in results.
                if (index >= 0) {
                    val existingResult = results.value[index].getOrNull()
                    if (existingResult != null) {
                        // Only the target's name changes; it stays in the folder of the previous
                        // target.
                        val updatedResult = updateResultWithNewName(existingResult, resolvedFile.newName)
                        setResult(index, Result.success(updatedResult))
                        if (index < beforeAfter.value.size) {
                            // The row is marked renamed with the new target so it can be applied
                            // under that name.
                            updateRow(index) { item ->
                                item.copy(
                                    afterURL = updatedResult.newURL,
                                    outcome = BeforeAfterOutcome.renamed,
                                    message = "Resolved conflict",
                                )
                            }
                        }
                    }
                }
            }
            // A skipped file keeps its result, but its row is marked skipped with a message.
            resolution.skippedFiles.forEach { skippedFile ->
                val index = results.value.indexOfFirst { it.getOrNull()?.originalURL == skippedFile.url }
                if (index >= 0 && index < beforeAfter.value.size) {
                    updateRow(index) { item ->
                        item.copy(
                            outcome = BeforeAfterOutcome.skipped,
                            message = "User chose to skip",
                        )
                    }
                }
            }
        }
        // The old conflicts are cleared and detection runs again over the updated results, so any
        // clash the resolution did not settle is found again.
        conflictDetector.value.clearConflicts()
        detectConflicts()
        AppLogger.info("Applied conflict resolution strategy: ${strategy.raw}")
    }

    private fun updateResultWithNewName(
        result: RenamerResult,
        newName: String,
    ): RenamerResult {
        // Example: the target /tv/Show/A.mkv with the new name "A (1).mkv" becomes /tv/Show/A
        // (1).mkv; a target with no parent becomes the bare name.
        val oldURL = result.newURL
        val parent = oldURL.parentFile
        val newURL = if (parent != null) File(parent, newName) else File(newName)
        return result.copy(newURL = newURL)
    }

    fun deleteItem(index: Int) {
        // Negative indices are rejected along with indices past the end of either list.
        if (index < 0 || index >= beforeAfter.value.size || index >= results.value.size) return
        results.value = results.value.toMutableList().apply { removeAt(index) }
        beforeAfter.value = beforeAfter.value.toMutableList().apply { removeAt(index) }
        // The selection is rebuilt: lower indices stay, the deleted index disappears, and higher
        // ones move down by one.
        selectedIndices.value =
            buildSet {
                for (i in selectedIndices.value) {
                    if (i < index) {
                        add(i)
                    } else if (i > index) {
                        add(i - 1)
                    }
                }
            }
        dropRetryIfNothingLeft()
    }

    fun userInitiatedRematch(index: Int) {
        if (index < 0 || index >= results.value.size) return
        val result = results.value[index].getOrNull() ?: return
        // A failed result returns above. A single alternative leaves nothing to choose between, so
        // nothing is set.
        if (result.alternativeResults.size > 1) {
            itemIndexToRematch.value = RematchIndex(index)
        }
    }

    suspend fun acceptRematch(
        index: Int,
        selectedMatch: TMDBSearchResult,
    ) {
        // Bounds are checked against both lists. A failed result has no earlier match to replace,
        // so nothing happens for it.
        if (index < 0 || index >= results.value.size || index >= beforeAfter.value.size) return
        val originalResult = results.value[index].getOrNull() ?: return

        statistics.recordRematch()
        analytics?.reportFeatureUsed("rematch", selectedMatch.title)

        val parsedTitle = originalResult.parsedInfo.title
        val originalMatch = matchInfoFrom(originalResult.chosenMatch)
        val overrideMatch = matchInfoFrom(selectedMatch)
        // Saves the user's choice, linking the parsed title with both the first match and the
        // chosen override.
        settings.saveUserRematch(
            UserRematchRecord(
                triggerTitle = parsedTitle,
                originalMatch = originalMatch,
                overrideMatch = overrideMatch,
            ),
        )

        // Snapshot taken before the engine call, so the row id and paths carry over into the
        // rebuilt row.
        val originalBeforeItem = beforeAfter.value[index]
        // Stays true for the whole engine call and is reset after either branch.
        processing.value = true
        itemIndexToRematch.value = null

        try {
            // The engine gets every alternative from the previous result along with the chosen
            // match.
            val newResult =
                engine.rematchFile(
                    originalURL = originalResult.originalURL,
                    scopeURL = originalResult.securityScopedURL,
                    selectedMatch = selectedMatch,
                    allAlternatives = originalResult.alternativeResults,
                )
            // Result and row are replaced at the same index. The new row is ready, so the rename
            // still has to be applied.
            setResult(index, Result.success(newResult))
            // An anime result is shown as anime whatever its parsed media type is.
            val mediaType = if (newResult.isAnime) MediaType.anime else newResult.parsedInfo.mediaType
            updateRow(index) {
                BeforeAfterItem(
                    id = originalBeforeItem.id,
                    beforeURL = newResult.originalURL,
                    scopeURL = newResult.securityScopedURL,
                    afterURL = newResult.newURL,
                    outcome = BeforeAfterOutcome.renamed,
                    message = "Success (rematched).",
                    state = ProcessingState.ready,
                    mediaType = mediaType,
                    audioLanguages = newResult.audioLanguages,
                )
            }
        } catch (e: Exception) {
            // On failure the row keeps its source, scope and media type, loses its target and
            // shows the error; the entry in results is not changed.
            val errorItem =
                BeforeAfterItem(
                    id = originalBeforeItem.id,
                    beforeURL = originalBeforeItem.beforeURL,
                    scopeURL = originalBeforeItem.scopeURL,
                    afterURL = null,
                    outcome = BeforeAfterOutcome.failed,
                    message = "Rematch failed: ${FailedRowReason.text(e)}",
                    state = ProcessingState.ready,
                    mediaType = if (originalResult.isAnime) MediaType.anime else originalResult.parsedInfo.mediaType,
                )
            updateRow(index) { errorItem }
            AppLogger.error("Rematch failed: ${desc(e)}")
        }

        processing.value = false
    }

    fun userInitiatedManualMatch() {
        // Stores the candidate only when manualMatchableIndex finds one.
        val info = manualMatchableIndex ?: return
        itemIndexToManuallyMatch.value = info
    }

    suspend fun acceptManualMatch(
        index: Int,
        parsedInfo: ParsedInfo,
        selectedMatch: TMDBSearchResult,
    ) {
        // Only beforeAfter bounds are checked, because the row is rebuilt from its source and
        // scope rather than from the old result.
        if (index < 0 || index >= beforeAfter.value.size) return
        val originalBeforeItem = beforeAfter.value[index]

        statistics.recordManualSearch()
        analytics?.reportFeatureUsed("manual_match", parsedInfo.title)

        // originalMatch is null, since this replaces a failed lookup rather than an earlier match.
        settings.saveUserRematch(
            UserRematchRecord(
                triggerTitle = parsedInfo.title,
                originalMatch = null,
                overrideMatch = matchInfoFrom(selectedMatch),
            ),
        )

        processing.value = true
        itemIndexToManuallyMatch.value = null

        try {
            val newResult =
                engine.manualMatchFile(
                    originalURL = originalBeforeItem.beforeURL,
                    scopeURL = originalBeforeItem.scopeURL,
                    parsedInfo = parsedInfo,
                    selectedMatch = selectedMatch,
                )
            // Result and row are replaced at the same index, and the new row waits in the ready
            // state to be applied.
            setResult(index, Result.success(newResult))
            val matchedMediaType =
                if (newResult.isAnime) MediaType.anime else newResult.parsedInfo.mediaType
            updateRow(index) {
                BeforeAfterItem(
                    id = originalBeforeItem.id,
                    beforeURL = newResult.originalURL,
                    scopeURL = newResult.securityScopedURL,
                    afterURL = newResult.newURL,
                    outcome = BeforeAfterOutcome.renamed,
                    message = "Success (manual match).",
                    state = ProcessingState.ready,
                    mediaType = matchedMediaType,
                    audioLanguages = newResult.audioLanguages,
                )
            }
        } catch (e: Exception) {
            // On failure the row's target and media type are cleared; results is left unchanged.
            updateRow(index) {
                BeforeAfterItem(
                    id = originalBeforeItem.id,
                    beforeURL = originalBeforeItem.beforeURL,
                    scopeURL = originalBeforeItem.scopeURL,
                    afterURL = null,
                    outcome = BeforeAfterOutcome.failed,
                    message = "Manual match failed: ${FailedRowReason.text(e)}",
                    state = ProcessingState.ready,
                    mediaType = null,
                )
            }
            AppLogger.error("Manual match failed: ${desc(e)}")
        }
        processing.value = false
    }

    suspend fun searchForManualMatch(
        query: String,
        mediaKind: TMDBMediaKind,
    ): List<TMDBSearchResult> {
        // Every search is counted, repeats included.
        statistics.recordManualSearch()
        return engine.search(query, mediaKind)
    }


    /**
     * Reports whether write access to the folder is available. A stored grant is reused when a
     * test write succeeds; otherwise the user is asked through the folder picker.
     */
    private suspend fun getWriteAccess(directoryURL: File): Boolean {
        // Walk up to the nearest existing directory
        var pathToCheck = directoryURL.absoluteFile
        // Example: for /media/New/Season 1 where only /media exists, the checks run on /media. A
        // path with no existing ancestor stops at its topmost parent.
        while (!pathToCheck.exists() || !pathToCheck.isDirectory) {
            val parent = pathToCheck.parentFile ?: break
            pathToCheck = parent
        }

        if (CoordinatorFolderAccess.hasAccess(settings, pathToCheck, checkOnly = true)) {
            AppLogger.info("Found existing bookmark for ${pathToCheck.path}. Verifying write access...")
            // A stored grant counts only after access starts and a test write succeeds. Either
            // failure removes the grant and falls through to asking again.
            val accessStarted = CoordinatorFolderAccess.hasAccess(settings, pathToCheck, checkOnly = false)
            if (accessStarted) {
                val canWrite = WriteProbe.canWrite(pathToCheck)
                // Access is stopped right after the probe, whatever its result.
                CoordinatorFolderAccess.stopAccessingIfNeeded(settings, pathToCheck)
                if (canWrite) {
                    AppLogger.info("Verified write access to ${pathToCheck.path}")
                    return true
                } else {
                    AppLogger.warning("Bookmark exists but write test failed for ${pathToCheck.path}. Removing stale bookmark and requesting new access.")
                    CoordinatorFolderAccess.removeGrantedFolder(settings, pathToCheck)
                }
            } else {
                AppLogger.warning("Failed to start accessing security-scoped resource for ${pathToCheck.path}. Removing invalid bookmark and requesting new access.")
                CoordinatorFolderAccess.removeGrantedFolder(settings, pathToCheck)
            }
        }

        // No existing access or existing access failed; prompt user to select folder for access
        AppLogger.info("Requesting user permission for directory: ${directoryURL.path}")
        val picker = folderAccessPicker
        // Without a picker the user is not asked. The nearest existing folder counts as granted
        // only if a test write succeeds there.
        val selected = if (picker != null) {
            picker.chooseFolder(
                "This app needs permission to access this folder. Please select the folder '${directoryURL.name}' or its parent folder to grant access.",
                "Grant Access",
                pathToCheck,
            )
        } else {
            pathToCheck.takeIf { WriteProbe.canWrite(it) }
        }

        // A cancelled picker, or a failed probe when there is no picker, denies access.
        if (selected == null) {
            AppLogger.warning("User cancelled permission request for ${directoryURL.path}")
            return false
        }

        // Warn if the selected folder does not contain the requested directory
        val requested = directoryURL.absoluteFile.normalize()
        val selectedNorm = selected.absoluteFile.normalize()
        // Windows-style paths are compared without regard to case.
        val ignoreCase = PathRules.isWindowsStylePath(requested.path)
        // Example: a requested /media/tv/Show with /media/tv selected passes the prefix test. A
        // mismatch is only logged; the selection is still recorded and true is returned.
        val startsWith = requested.path.startsWith(
            prefix = selectedNorm.path,
            ignoreCase = ignoreCase,
        ) ||
            requested.path.equals(
                selectedNorm.path,
                ignoreCase = ignoreCase,
            )
        if (!startsWith) {
            AppLogger.warning("Selected folder '${selectedNorm.path}' does not contain the requested directory '${requested.path}'")
        }

        AppLogger.info("User granted access to ${selected.path}")
        // Records the chosen folder as granted, so later check-only calls find it.
        CoordinatorFolderAccess.addGrantedFolder(settings, selected)
        return true
    }

    companion object {
        /** Readable description of an error. */
        fun Throwable.desc(): String = when (this) {
            is CancellationException -> "The operation was canceled."
            is IOException, is RuntimeException, is Error ->
                message ?: toString()
            else -> message ?: toString()
        }

        /**
         * Decides whether a file's audio tracks lack the preferred language. After normalization,
         * there is no mismatch if no track is meaningful, if any track matches the preferred code,
         * or if any track is undetermined or empty. The trimmed, lowercased raw values are also
         * compared. A file with exactly one meaningful track also passes when
         * OriginalLanguagePolicy accepts an original language and that track fits it. Anything
         * else is a mismatch.
         */
        fun detectLanguageMismatch(
            audioLanguages: List<String>,
            isAnime: Boolean,
            preferredLanguage: String,
            animeAllowOriginal: Boolean,
            originalLanguage: String? = null,
            allowOriginalForForeignShows: Boolean = false,
        ): Boolean {
            val normalized = audioLanguages.map { it.normalizedLanguageCode }
            val normalizedPref = preferredLanguage.normalizedLanguageCode
            val meaningful = normalized.filter { it != "und" && it.isNotEmpty() }
            // Having no usable language information is never treated as a mismatch.
            if (meaningful.isEmpty()) return false
            if (meaningful.contains(normalizedPref)) return false
            // Unknown tracks could be the preferred language, so don't flag them
            val hasUnresolved = normalized.contains("und") || normalized.contains("")
            if (hasUnresolved) return false
            // Compares the raw values as well, so an exact textual match counts even when
            // normalization gives different codes.
            val rawLower = audioLanguages.map { it.swiftTrimmingWhitespacesAndNewlines().lowercase(Locale.ROOT) }
            val prefLower = preferredLanguage.swiftTrimmingWhitespacesAndNewlines().lowercase(Locale.ROOT)
            if (rawLower.contains(prefLower)) return false
            // Counts tracks, not distinct languages, so two tracks with the same code also skip
            // the original-language check.
            val isMultiTrack = meaningful.size >= 2
            if (!isMultiTrack) {
                // A single track in an accepted original language is not a mismatch
                val accepted = OriginalLanguagePolicy.acceptedOriginal(
                    originalLanguage,
                    preferredLanguage,
                    isAnime,
                    animeAllowOriginal,
                    allowOriginalForForeignShows,
                )
                if (accepted != null && meaningful.any { OriginalLanguagePolicy.audio(it, accepted) }) {
                    return false
                }
            }
            return true
        }

        fun normalizeLanguageCode(code: String): String = code.normalizedLanguageCode

        /**
         * Keeps only the id, title and year of a search result for saved rematch records.
         */
        private fun matchInfoFrom(tmdbResult: TMDBSearchResult): MatchInfo =
            MatchInfo(
                tmdbId = tmdbResult.id,
                title = tmdbResult.title,
                year = tmdbResult.year,
            )

        /**
         * Makes the path absolute and removes "." and ".." segments without resolving symbolic
         * links. Example: /a/b/../c.mkv becomes /a/c.mkv.
         */
        internal fun File.standardized(): File = absoluteFile.normalize()

        /**
         * Gives the error's message, or its toString when it has none; used in log lines.
         */
        internal fun desc(error: Throwable): String = error.message ?: error.toString()
    }
}

/**
 * Which batch rows can be retried.
 *
 * Only eligible rows that exist in [rows] and whose source has been captured are kept.
 *
 * @param rows every row of the batch.
 * @param captured sources that have been captured.
 * @param eligible candidate row indices.
 * @return the retryable row indices, in order.
 */
internal fun resolveRetryRows(rows: List<BeforeAfterItem>, captured: Set<File>, eligible: List<Int>): List<Int> {
    // Example: eligible [1, 4, 7] with three rows drops 4 and 7. Row 1 stays only if its source
    // path is in captured.
    return eligible.filter { it < rows.size && rows[it].beforeURL in captured }
}

/**
 * Adds the dropped files to the coordinator; empty drops are ignored.
 */
private suspend fun handleDrop(
    files: List<File>,
    coordinator: RenamerCoordinator,
) {
    if (files.isEmpty()) return
    coordinator.add(files)
}
