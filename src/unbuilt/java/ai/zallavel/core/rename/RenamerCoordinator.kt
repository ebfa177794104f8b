package ai.zallavel.core.rename

import ai.zallavel.core.notifications.NotificationCenterService
import ai.zallavel.core.settings.ConflictPreferences
import ai.zallavel.core.settings.SettingsStore
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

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
    private val notifications: NotificationCenterService,
    private val importPicker: ImportPicker,
    private val fileRevealer: NSWorkspaceSeam,
    private val trasher: FileTrasher,
    private val pasteboard: RenamePasteboard? = null,
    private val folderAccessPicker: FolderAccessPicker? = null,
    private val analytics: AnalyticsManagerSeam? = null,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope's other work.
     */
    private val scope = CoroutineScope(SupervisorJob() + mainDispatcher)

    // ---- Observable state ----
    val processing = MutableStateFlow(false)
    /**
     * Indexed in parallel with beforeAfter: entry i is the outcome for row i.
     */
    val results = MutableStateFlow<List<Result<RenamerResult>>>(emptyList())
    val beforeAfter = MutableStateFlow<List<BeforeAfterItem>>(emptyList())

    /** Whether the file importer is shown. */
    val isShowingFileImporter = MutableStateFlow(false)

    /** True while folders are being expanded into their files. */
    val isExpandingFolders = MutableStateFlow(false)

    /** Number of files found by the last folder expansion. */
    val expandedFileCount = MutableStateFlow(0)

    /**
     * Holds row indices, so removing a row shifts which rows these refer to.
     */
    val selectedIndices = MutableStateFlow<Set<Int>>(emptySet())
    var lastSelectedIndex: Int? = null

    val itemIndexToRematch = MutableStateFlow<RematchIndex?>(null)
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
    val isAwaitingRetry = MutableStateFlow(false)
    private var retryTask: Job? = null
    private var retryURLs: Set<File> = emptySet()
    /**
     * Thirty minutes, in seconds: 30 × 60 = 1800.
     */
    private val retryDelaySeconds = 30 * 60

    /** One-shot feedback messages for the send-feedback flow. */
    private val showSendFeedbackFlow = MutableSharedFlow<String>(extraBufferCapacity = 1)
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
            // Every selected row must qualify; one out-of-range index, non-failed row or success
            // result makes the whole selection non-retryable, and an empty selection is never
            // retryable.
            val sel = selectedIndices.value
            if (sel.isEmpty()) return false
            val batch = beforeAfter.value
            val res = results.value
            return sel.all { idx ->
                if (idx >= batch.size) return@all false
                if (batch[idx].outcome != BeforeAfterOutcome.failed) return@all false
                // The two lists are checked separately because results and beforeAfter are
                // replaced as separate values and can briefly differ in length.
                if (idx >= res.size) return@all false
                val err = res[idx].exceptionOrNull() ?: return@all false
                if (err is OpenAIClient.OpenAIError) return@all true
                // Matching is case-insensitive on the text from desc(), using the root locale so
                // the lowercasing does not depend on the device language.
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
            // Zero or several selected rows give null, so the rematch action only applies to a
            // single row.
            if (sel.size != 1) return null
            val idx = sel.first()
            val res = results.value
            if (idx >= res.size) return null
            val value = res[idx].getOrNull() ?: return null
            val batch = beforeAfter.value
            // More than one alternative is required because the first alternative is normally the
            // match already applied, leaving nothing to switch to.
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
            val err = res[idx].exceptionOrNull() ?: return null
            val batch = beforeAfter.value
            // A failed row that is not ready gives null, so the sheet never opens for a row that
            // is still processing.
            if (idx >= batch.size || batch[idx].state != ProcessingState.ready) return null
            return when (err) {
                is RenamerError.TmdbLookupFailed -> ManualMatchInfo(idx, err.parsed)
                is RenamerError.MatchVerificationFailed -> ManualMatchInfo(idx, err.parsed)
                is RenamerError.SecurityScopeError, is RenamerError.PermissionRequired -> null
                else -> {
                    // Title is the filename without its extension, with "." and "_" as spaces.
                    val name = batch[idx].beforeURL.name
                    // A leading dot is not treated as an extension, so ".hidden" keeps its whole
                    // name; "My_Movie.2019.mkv" becomes "My Movie 2019".
                    val dot = name.lastIndexOf('.')
                    val base = if (dot > 0) name.substring(0, dot) else name
                    val title = base.replace(".", " ").replace("_", " ")
                    // Only the title and a movie type are filled in; every other field is null for
                    // the user to complete.
                    val parsed = ParsedInfo(title, null, null, null, null, null, MediaType.movie)
                    ManualMatchInfo(idx, parsed)
                }
            }
        }

    // ---- Private row mutation helpers ----

    private fun updateRow(index: Int, transform: (BeforeAfterItem) -> BeforeAfterItem) {
        // A new list is assigned rather than changed in place so the StateFlow emits; an
        // out-of-range index throws IndexOutOfBoundsException.
        beforeAfter.value = beforeAfter.value.toMutableList().also { it[index] = transform(it[index]) }
    }

    private fun setResult(index: Int, value: Result<RenamerResult>) {
        // Replaces a single slot and leaves the length unchanged, so results stays aligned with
        // beforeAfter.
        results.value = results.value.toMutableList().also { it[index] = value }
    }

    /**
     * Removes the row from both lists at the same index so later indices still pair a row with its
     * result; selectedIndices is not adjusted here.
     */
    private fun removeRowAndResult(index: Int) {
        beforeAfter.value = beforeAfter.value.toMutableList().also { it.removeAt(index) }
        results.value = results.value.toMutableList().also { it.removeAt(index) }
    }

    companion object {
        /** Readable description of an error. */
        fun Throwable.desc(): String = when (this) {
            is CancellationException -> "The operation was canceled."
            is IOException, is RuntimeException, is Error ->
                message ?: toString()
            else -> message ?: toString()
        }
    }
}
