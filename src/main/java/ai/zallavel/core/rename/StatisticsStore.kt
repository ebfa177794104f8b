/*
 * Keeps user rename statistics and a capped rename history in memory, publishes them as StateFlows
 * and stores them as JSON files in the given directory. Every public mutation takes one shared
 * lock and assigns a "real" property, whose setter republishes to the flow unless a demo overlay
 * is active. Statistics are then written through a 500 ms debounced coroutine, while history is
 * written right away. Both files are loaded once in the constructor, and a shutdown hook flushes
 * any pending statistics write. Two JSONObject extensions read optional keys as null.
 */
package ai.zallavel.core.rename

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lightweight local-only statistics, persisted to files in the given storage directory.
 *
 * Also owns:
 *
 * - local rename history (last 500 entries);
 * - statistics persistence with disk-write debouncing (500ms) so rapid events
 *   don't thrash the disk;
 * - demo-data injection that overlays deterministic data without mutating
 *   the real persisted stats.
 */
class StatisticsStore(storageDirectory: File) {

    /**
     * SupervisorJob keeps one failed or cancelled save job from cancelling the scope, so later
     * debounced saves can still launch; Dispatchers.Default runs them off the caller's thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards the real and demo values, the dirty flag and the pending save job; the debounced
     * coroutine takes it again before writing, so a save never runs halfway through an update.
     */
    private val lock = Any()

    private val statisticsFile = File(storageDirectory, "$STATISTICS_KEY.json")
    private val renameHistoryFile = File(storageDirectory, RENAME_HISTORY_FILENAME)

    private val statisticsFlow = MutableStateFlow(UserStatistics())
    private val renameHistoryFlow = MutableStateFlow<List<LocalRenameHistoryEntry>>(emptyList())

    val statistics: StateFlow<UserStatistics> = statisticsFlow.asStateFlow()
    val renameHistory: StateFlow<List<LocalRenameHistoryEntry>> = renameHistoryFlow.asStateFlow()

    /**
     * Public reads always see persisted-path values, even while demo data is shown; updates made
     * during a demo are kept here but stay hidden from the flow until clearDemoData.
     */
    var realStatistics: UserStatistics = UserStatistics()
        private set(value) {
            field = value
            if (demoStatistics == null) statisticsFlow.value = value
        }

    private var realRenameHistory: List<LocalRenameHistoryEntry> = emptyList()
        set(value) {
            field = value
            if (demoRenameHistory == null) renameHistoryFlow.value = value
        }

    private var demoStatistics: UserStatistics? = null
    private var demoRenameHistory: List<LocalRenameHistoryEntry>? = null

    /**
     * Set whenever a save is scheduled and cleared only after a write under the lock, so
     * flushStatisticsIfDirty skips the disk when nothing is pending.
     */
    private var statisticsDirty: Boolean = false
    private var saveStatisticsTask: Job? = null

    /**
     * Runs after all property initializers, so both demo fields are already null and the loaded
     * values reach the flows through the setters.
     */
    init {
        loadStatistics()
        loadRenameHistory()
        // Best-effort flush on process death, important for debounced writes.
        Runtime.getRuntime().addShutdownHook(Thread { flushStatisticsIfDirty() })
    }

    /**
     * Always reads real statistics, ignoring any demo overlay; with no first rename the report
     * gives 0 days.
     */
    fun retentionReport(now: Instant = Instant.now()): RetentionReport {
        synchronized(lock) {
            val zone = ZoneId.systemDefault()
            val first = realStatistics.firstRenameDate
            val days = if (first != null) {
                // Counts whole days between local date-times in the system zone, for example first
                // rename yesterday at 23:00 and now today at 08:00 gives 0.
                ChronoUnit.DAYS.between(
                    first.atZone(zone),
                    now.atZone(zone),
                ).toInt()
            } else 0
            return RetentionReport(
                daysSinceFirstRename = days,
                totalRenames = realStatistics.totalSuccessfulMatches,
            )
        }
    }

    /**
     * Used by the shutdown hook; it cancels the debounce timer and writes synchronously on the
     * calling thread, so the last burst of events is not lost.
     */
    fun flushStatisticsIfDirty() {
        synchronized(lock) {
            if (statisticsDirty) {
                saveStatisticsTask?.cancel()
                saveStatistics()
                statisticsDirty = false
            }
        }
    }

    /**
     * Callers hold the lock. Each call cancels the previous timer, so events at 0, 200 and 400 ms
     * produce a single write at about 900 ms.
     */
    private fun scheduleSaveStatistics() {
        statisticsDirty = true
        saveStatisticsTask?.cancel()
        saveStatisticsTask = scope.launch {
            delay(SAVE_DEBOUNCE_MILLIS)
            // Returns without writing if the job was cancelled by then.
            if (!isActive) return@launch
            synchronized(lock) {
                saveStatistics()
                statisticsDirty = false
            }
        }
    }

    /**
     * Failures only add to the failed count, while media-type counters move only on success. Both
     * dates update either way. Example: a successful series call with episodeCount 10 adds 10 to
     * files renamed, successful matches and series episodes.
     */
    fun recordRename(
        mediaType: MediaType,
        seriesName: String?,
        episodeCount: Int = 1,
        wasSuccessful: Boolean,
    ) {
        synchronized(lock) {
            var current = realStatistics

            if (wasSuccessful) {
                current = current.copy(
                    totalFilesRenamed = current.totalFilesRenamed + episodeCount,
                    totalSuccessfulMatches = current.totalSuccessfulMatches + episodeCount,
                )
            } else {
                current = current.copy(
                    totalFailedMatches = current.totalFailedMatches + episodeCount,
                )
            }

            if (wasSuccessful) {
                current = when (mediaType) {
                    MediaType.movie -> current.copy(totalMoviesRenamed = current.totalMoviesRenamed + episodeCount)
                    MediaType.series -> current.copy(totalSeriesEpisodesRenamed = current.totalSeriesEpisodesRenamed + episodeCount)
                    MediaType.anime -> current.copy(totalAnimeEpisodesRenamed = current.totalAnimeEpisodesRenamed + episodeCount)
                }
            }

            // Set once, on the first recorded call, whether or not that call succeeded.
            if (current.firstRenameDate == null) {
                current = current.copy(firstRenameDate = Instant.now())
            }
            current = current.copy(lastRenameDate = Instant.now())

            // Compares only this call's episodeCount, not a running total per series; strictly
            // greater, so a tie keeps the earlier name.
            if (seriesName != null && episodeCount > current.largestSeriesCount) {
                current = current.copy(
                    largestSeriesName = seriesName,
                    largestSeriesCount = episodeCount,
                )
            }

            if (seriesName != null) {
                current = current.copy(mostRecentSeriesName = seriesName)
            }

            realStatistics = current
            scheduleSaveStatistics()
        }
    }

    fun recordRematch() {
        synchronized(lock) {
            realStatistics = realStatistics.copy(
                totalRematches = realStatistics.totalRematches + 1,
            )
            scheduleSaveStatistics()
        }
    }

    fun recordManualSearch() {
        synchronized(lock) {
            realStatistics = realStatistics.copy(
                totalManualSearches = realStatistics.totalManualSearches + 1,
            )
            scheduleSaveStatistics()
        }
    }

    /**
     * An identical original/renamed pair anywhere in the list is ignored, whatever its date; new
     * entries go to the front, so the list runs newest first.
     */
    fun recordRenameHistoryEntry(
        originalFileName: String,
        renamedFileName: String,
        mediaType: MediaType,
    ) {
        synchronized(lock) {
            val isDuplicate = realRenameHistory.any {
                it.originalFileName == originalFileName && it.renamedFileName == renamedFileName
            }
            if (isDuplicate) return

            val entry = LocalRenameHistoryEntry(
                originalFileName = originalFileName,
                renamedFileName = renamedFileName,
                mediaType = mediaType.rawValue,
            )
            var updated = listOf(entry) + realRenameHistory
            // At 500 entries plus one new entry, take(500) drops the last, oldest entry.
            if (updated.size > MAX_HISTORY_ENTRIES) {
                updated = updated.take(MAX_HISTORY_ENTRIES)
            }
            realRenameHistory = updated
            // Not debounced: each accepted entry rewrites the whole history file at once.
            saveRenameHistory()
        }
    }

    /**
     * While demo data is active the flow keeps showing the demo list; only the stored list and
     * file are emptied.
     */
    fun clearRenameHistory() {
        synchronized(lock) {
            realRenameHistory = emptyList()
            saveRenameHistory()
        }
    }

    // ---- Persistence --------------------------------------------------

    private fun saveStatistics() {
        // Write errors are swallowed, and callers still clear the dirty flag, so a failed write is
        // not retried until the next change.
        runCatching {
            val data = realStatistics.toJSON().toString()
            SwiftCodable.writeAtomically(statisticsFile, data)
        }
    }

    /**
     * A missing or unparsable file leaves the default empty statistics in place.
     */
    private fun loadStatistics() {
        val stats = runCatching {
            val text = statisticsFile.readText()
            UserStatistics.fromJSON(JSONObject(text))
        }.getOrNull() ?: return
        realStatistics = stats
    }

    private fun saveRenameHistory() {
        runCatching {
            val arr = JSONArray(realRenameHistory.map { it.toJSON() })
            SwiftCodable.writeAtomically(renameHistoryFile, arr.toString())
        }
    }

    private fun loadRenameHistory() {
        // One malformed entry fails the whole parse, leaving the history empty.
        val history = runCatching {
            val text = renameHistoryFile.readText()
            val arr = JSONArray(text)
            (0 until arr.length()).map {
                LocalRenameHistoryEntry.fromJSON(arr.getJSONObject(it))
            }
        }.getOrNull() ?: return
        realRenameHistory = history
    }

    /**
     * Writes at once and leaves history alone; a debounced job still pending would later write
     * these same reset values.
     */
    fun resetStatisticsOnly() {
        synchronized(lock) {
            realStatistics = UserStatistics()
            saveStatistics()
        }
    }

    // ---- Demo data (developer/preview mode) ---------------------------

    /**
     * Overlays deterministic preview data.
     * Demo data lives in a parallel state path so it is **never persisted**
     * to disk and is removed by [clearDemoData].
     */
    fun injectDemoData() {
        // Assigns the flows directly rather than the real properties, so no save is scheduled and
        // nothing from the demo reaches disk.
        synchronized(lock) {
            val now = Instant.now()
            val demoStats = UserStatistics(
                totalFilesRenamed = 1_247,
                totalMoviesRenamed = 312,
                totalSeriesEpisodesRenamed = 786,
                totalAnimeEpisodesRenamed = 149,
                totalSuccessfulMatches = 1_242,
                totalFailedMatches = 5,
                totalRematches = 42,
                totalManualSearches = 15,
                firstRenameDate = now.atZone(ZoneId.systemDefault()).minusMonths(6).toInstant(),
                lastRenameDate = now.minusSeconds(3600),
                largestSeriesName = "Breaking Bad",
                largestSeriesCount = 62,
                mostRecentSeriesName = "Severance",
            )
            demoStatistics = demoStats
            statisticsFlow.value = demoStats

            val demoHistory = listOf(
                LocalRenameHistoryEntry(
                    originalFileName = "Severance.S02E10.1080p.ATVP.WEB-DL.DDP5.1.H.264-NTb.mkv",
                    renamedFileName = "Severance - S02E10 - Cold Harbor [WEBDL-1080p][EAC3 5.1][h264]-NTb.mkv",
                    mediaType = "series",
                    date = now.minusSeconds(3600),
                ),
                LocalRenameHistoryEntry(
                    originalFileName = "The.Brutalist.2024.2160p.MA.WEB-DL.DDP5.1.H.265-FLUX.mkv",
                    renamedFileName = "The Brutalist (2024) [WEBDL-2160p][EAC3 5.1][h265]-FLUX.mkv",
                    mediaType = "movie",
                    date = now.minusSeconds(7200),
                ),
                LocalRenameHistoryEntry(
                    originalFileName = "Demon.Slayer.S05E03.720p.CR.WEB-DL.AAC2.0.H.264-VARYG.mkv",
                    renamedFileName = "Demon Slayer - Kimetsu no Yaiba - S05E03 - Infinity Castle [WEBDL-720p][AAC 2.0][h264]-VARYG.mkv",
                    mediaType = "anime",
                    date = now.minusSeconds(10_800),
                ),
                LocalRenameHistoryEntry(
                    originalFileName = "Dune.Part.Two.2024.2160p.UHD.BluRay.REMUX.DV.HDR.HEVC.Atmos-TRiToN.mkv",
                    renamedFileName = "Dune - Part Two (2024) [Remux-2160p][TrueHD Atmos 7.1][HEVC]-TRiToN.mkv",
                    mediaType = "movie",
                    date = now.minusSeconds(86_400),
                ),
                LocalRenameHistoryEntry(
                    originalFileName = "Shogun.S01E10.A.Dream.of.a.Dream.1080p.DSNP.WEB-DL.DDP5.1.H.264-NTb.mkv",
                    renamedFileName = "Shogun (2024) - S01E10 - A Dream of a Dream [WEBDL-1080p][EAC3 5.1][h264]-NTb.mkv",
                    mediaType = "series",
                    date = now.minusSeconds(172_800),
                ),
            )
            demoRenameHistory = demoHistory
            renameHistoryFlow.value = demoHistory
        }
    }

    /**
     * Republishes the current real values, including any changes recorded while the demo overlay
     * was shown.
     */
    fun clearDemoData() {
        synchronized(lock) {
            demoStatistics = null
            demoRenameHistory = null
            statisticsFlow.value = realStatistics
            renameHistoryFlow.value = realRenameHistory
        }
    }

    private companion object {
        /**
         * Also forms the statistics file name, giving "userStatistics.json".
         */
        const val STATISTICS_KEY = "userStatistics"
        const val RENAME_HISTORY_FILENAME = "localRenameHistory.json"
        const val SAVE_DEBOUNCE_MILLIS = 500L
        const val MAX_HISTORY_ENTRIES = 500
    }
}

/**
 * Returns null both when the key is absent and when it holds JSON null; any other value goes
 * through getDouble.
 */
internal fun JSONObject.optionalDouble(key: String): Double? =
    if (!has(key) || isNull(key)) null else getDouble(key)

/**
 * Same null handling as optionalDouble, with the present value read by getString.
 */
internal fun JSONObject.optionalString(key: String): String? =
    if (!has(key) || isNull(key)) null else getString(key)
