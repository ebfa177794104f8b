/*
 * Watches the configured folders for finished video downloads and hands files whose size has
 * settled to the rename pipeline. Settings and tier changes reach watcherSettingsDidChange, which
 * opens or closes directory subscriptions for each root and its subfolders. Their events,
 * debounced per root, and a two-minute fallback timer all end in scanDirectory. A scan gates and
 * collects candidates, defers files still growing or held open, records in-progress downloads,
 * trashes RAR releases and asks the arr queues to skip them, drops processed, rejected and
 * cooling-down files, then claims the rest with markInFlight for processFilesConcurrently.
 * Per-file backoff, rejections and RAR and download bookkeeping are persisted to a JSON cache
 * through a save that is delayed until changes stop for five seconds.
 */
package ai.zallavel.core.watcher

import ai.zallavel.core.household.TierCapability
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.notifications.NotificationCenterService
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.rename.AnalyticsManagerSeam
import ai.zallavel.core.rename.BeforeAfterItem
import ai.zallavel.core.rename.BeforeAfterOutcome
import ai.zallavel.core.rename.CoordinatorWatchlistServiceSeam
import ai.zallavel.core.rename.FailedRowReason
import ai.zallavel.core.rename.FileTrasher
import ai.zallavel.core.rename.HistoryStore
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.PathRules
import ai.zallavel.core.rename.PipelineStatusEngineSeam
import ai.zallavel.core.rename.ProcessingState
import ai.zallavel.core.rename.RenamePipelineEventType
import ai.zallavel.core.rename.RenamePipelineSeverity
import ai.zallavel.core.rename.RenameProcessingService
import ai.zallavel.core.rename.RenameRecord
import ai.zallavel.core.rename.RenameSome
import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.core.rename.RenamerError
import ai.zallavel.core.rename.RenamerInputFile
import ai.zallavel.core.rename.RenamerResult
import ai.zallavel.core.rename.RenameSource
import ai.zallavel.core.rename.SwiftCodable
import ai.zallavel.core.settings.SettingsStore

import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import java.util.Locale

import kotlin.math.pow

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Filesystem watcher service.
 *
 * Single-threaded by design: state mutations happen on [scope]'s
 * dispatcher via [serialDispatcher]. The one exception is the
 * shutdown-hook [saveWatcherCacheNow] invocation, which runs outside that
 * confinement; [cacheLock] guards the persisted state.
 *
 * State persisted to disk:
 * - `watcherStateCache.json` (JSON object containing notifiedDownloads,
 *   handledRARReleases, permanentlyRejectedFiles, retryCooldowns,
 *   retryFailureCounts).
 *
 * Tier gating via [canUseWatcher]: the watcher refuses to start when it
 * returns false.
 *
 * Watch-folder resolution: [resolvedWatchFolders] turns
 * `settings.watcherFolders` into the list of existing directories the
 * watcher operates on.
 */
class WatcherService(
    val processingService: RenameProcessingService,
    @Volatile var coordinator: RenamerCoordinator?,
    private val history: HistoryStore,
    private val settings: SettingsStore,
    private val notifications: NotificationCenterService,
    private val notifier: Notifier,
    private val defaults: KeyValueStore,
    private val trasher: FileTrasher,
    /**
     * Application-private directory where the watcher persists its state
     * cache file.
     */
    private val dataDirectory: File,
    /**
     * Returns true if the watcher is allowed to operate at the current
     * product tier.
     */
    private val canUseWatcher: () -> Boolean,
    /**
     * Opens a directory-event subscription for a given folder.
     * Default is [NioDirectoryEvents].
     */
    private val fileEvents: DirectoryEvents = NioDirectoryEvents(),
    /** Optional analytics manager. */
    private val analytics: AnalyticsManagerSeam? = null,
    /** Optional pipeline-status seam for Coordinator-watchlist events. */
    var pipelineStatusEngine: PipelineStatusEngineSeam? = null,
    /** Optional Coordinator watchlist for cross-referencing match failures. */
    var watchlist: CoordinatorWatchlistServiceSeam? = null,
    /**
     * Optional WatcherArrQueueSkipper, used to skip *arr queue items after a
     * RAR release is trashed. The trash itself happens either way.
     */
    var arrQueueSkipper: WatcherArrQueueSkipper? = null,
) {
    /**
     * limitedParallelism(1) on the IO pool runs one task at a time but still allows blocking
     * filesystem calls. The plain HashMaps and LinkedHashMaps below are therefore touched without
     * locks, provided access goes through scope or serialDispatcher.
     */
    private val serialDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * SupervisorJob keeps one failed child job from cancelling the others. The empty
     * CoroutineExceptionHandler absorbs uncaught exceptions from launched jobs, so a throwing scan
     * ends only that job and later scans still run.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + serialDispatcher + CoroutineExceptionHandler { _, _ -> },
    )

    /**
     * Settings observer launched in the scope passed to start. start cancels and replaces it, and
     * stop cancels it.
     */
    private var observerJob: Job? = null

    /** Coalesced per-root scan tasks. */
    private val scanTasks = HashMap<File, Job>()

    /** Top-level dispatch sources keyed by the user-configured root URL. */
    internal val dispatchSources = LinkedHashMap<File, AutoCloseable>()

    /**
     * Subdirectory sources keyed by subdirectory path. When a subdir event
     * fires, the parent root is rescanned.
     */
    private val subdirSources = LinkedHashMap<File, AutoCloseable>()

    /**
     * Fallback timer loop. At most one exists because startPeriodicFallbackScan cancels the
     * previous job before it launches a new one.
     */
    private var periodicScanTask: Job? = null

    /**
     * System.nanoTime of the first event in the current burst for each root. onDirectoryEvent uses
     * it to cap how long a stream of events can postpone a scan, and removes it once that root's
     * scan runs.
     */
    private val firstEventTimestamps = HashMap<File, Long>()

    /** The last file a rename completed on, and when. */
    private val _lastProcessedFile: MutableStateFlow<File?> = MutableStateFlow(null)
    /**
     * Set on each successful rename in processFilesConcurrently. clearProcessedCache resets both
     * values to null.
     */
    private val _lastProcessedDate: MutableStateFlow<Instant?> = MutableStateFlow(null)
    val lastProcessedFile: StateFlow<File?> = _lastProcessedFile.asStateFlow()
    val lastProcessedDate: StateFlow<Instant?> = _lastProcessedDate.asStateFlow()

    /**
     * True while scanDirectoryForNewFiles runs. The scan itself never suspends, so on the serial
     * dispatcher it completes before another job starts.
     */
    private val _isScanning: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    // Persisted watcher state, guarded by cacheLock where it may race with
    // the shutdown hook or the initial load.
    private val cacheLock = Any()
    /**
     * Bare names of temp-extension downloads, such as "Movie.mkv.part", that checkForNewDownloads
     * has already counted. Names carry no folder, so the same name in two folders counts once.
     */
    private var notifiedDownloads: MutableSet<String> = mutableSetOf()
    /**
     * Normalized base names of RAR releases already trashed. Because the set is persisted, a
     * release is handled only once, across restarts too, while its key remains.
     */
    private var handledRARReleases: MutableSet<String> = mutableSetOf()

    /** Files permanently rejected (won't be retried). */
    private var permanentlyRejectedFiles: MutableSet<String> = mutableSetOf()

    /** Per-file cooldown expiries. */
    private var retryCooldowns: MutableMap<String, Instant> = mutableMapOf()
    /**
     * Consecutive failures for each state key. This count is the exponent in startRetryCooldown,
     * and a successful rename clears it.
     */
    private var retryFailureCounts: MutableMap<String, Int> = mutableMapOf()

    /**
     * Media count from the last "all in-flight" log line. The initial -1 lets the first such scan
     * log. Later scans with the same count stay quiet.
     */
    private var lastAllInFlightCount: Int = -1
    /**
     * Starting at EPOCH lets the first download-detection line pass the 60-second gate in
     * checkForNewDownloads.
     */
    private var lastDownloadDetectionLogDate: Instant = Instant.EPOCH

    /** File sizes seen in the most recent scan, keyed by watcher state key. */
    private var previousFileSizes: MutableMap<String, Long> = HashMap()

    // Coalesced write-to-disk for the state cache.
    // Marked dirty by mutations under cacheLock; each mutation resets the
    // 5-second timer; saves when the timer fires without being canceled.
    private var watcherCacheDirty: Boolean = false
    /**
     * Pending delayed save. scheduleWatcherCacheSave cancels it and replaces it with a new job.
     */
    private var watcherCacheSaveTask: Job? = null

    /** Settings-change diff state. */
    private var lastWatcherEnabled: Boolean? = null
    /**
     * Together with lastWatcherEnabled and lastWatcherAutoApply this is null before the first
     * apply. The first watcherSettingsDidChange call therefore always counts as a change.
     */
    private var lastWatcherURLs: List<File>? = null
    private var lastWatcherAutoApply: Boolean? = null

    /**
     * Built again on each access. dataDirectory never changes, so the path stays the same.
     */
    private val watcherCacheFile: File
        get() = File(dataDirectory, WATCHER_CACHE_FILE)

    /**
     * A root has an entry here only while its debounced scan is waiting. The job removes its own
     * entry before it scans, so a running scan does not count as pending.
     */
    private val eventDrivenScanPending: Boolean get() = scanTasks.isNotEmpty()

    /**
     * Loading runs in the constructor, before any scan can start, so the first scan already sees
     * persisted rejections and cooldowns. The shutdown hook keeps a reference to this instance,
     * and saveWatcherCacheNow writes only when something is dirty.
     */
    init {
        loadWatcherCache()
        // Flush the state cache at JVM shutdown.
        Runtime.getRuntime().addShutdownHook(Thread { saveWatcherCacheNow() })
        AppLogger.info("WatcherService initialized.")
    }

    /**
     * Applies the current watcher settings and keeps observing settings
     * changes to re-apply them.
     */
    fun start(scope: CoroutineScope) {
        // The first apply runs on the service's own scope. The observer below runs in the caller's
        // scope but on serialDispatcher, so both apply changes on the same single thread as scans.
        this.scope.launch {
            val (enabled, urls, auto) = currentWatcherSettings()
            watcherSettingsDidChange(enabled, urls, auto)
        }
        observerJob?.cancel()
        // The caller's scope owns the observer's lifetime. drop(1) skips the first revision value,
        // which the apply above already covers. The 200 ms debounce merges bursts of edits.
        // distinctUntilChanged on the Triple skips revisions that changed no watcher setting.
        observerJob = scope.launch(serialDispatcher) {
            settings.revision
                .drop(1)
                .debounce(SETTINGS_DEBOUNCE_MILLIS)
                .map { currentWatcherSettings() }
                .distinctUntilChanged()
                .collect { (enabled, urls, auto) ->
                    watcherSettingsDidChange(enabled, urls, auto)
                }
        }
    }

    /** Stops the watcher (cancels all observers and pending tasks). */
    fun stop() {
        // Cancelling the observer first means no further settings change is applied after the
        // teardown below has been queued.
        observerJob?.cancel()
        observerJob = null
        // Cancel pending tasks and close file-watch sources on serialDispatcher.
        scope.launch {
            // Teardown is queued on scope because scanTasks, firstEventTimestamps and the source
            // maps are confined to the serial dispatcher.
            for (task in scanTasks.values) task.cancel()
            scanTasks.clear()
            firstEventTimestamps.clear()
            stopWatchingAll()
        }
        // Runs on the caller's thread under cacheLock and does not wait for the queued teardown. A
        // delayed save that is still pending later finds the dirty flag cleared and does nothing,
        // unless newer changes set it again.
        saveWatcherCacheNow()
    }

    /** Re-reads the watcher settings and re-applies them. */
    fun planChanged() {
        // Takes the same path as the first apply in start. canUseWatcher is checked inside
        // watcherSettingsDidChange, so a tier change takes effect here.
        scope.launch {
            val (enabled, urls, auto) = currentWatcherSettings()
            watcherSettingsDidChange(enabled, urls, auto)
        }
    }

    /** Clears the in-memory last-processed cache. */
    fun clearProcessedCache() {
        // Touches only the two flows. Persisted state and the processing service's records stay as
        // they are.
        _lastProcessedFile.value = null
        _lastProcessedDate.value = null
        AppLogger.info("Cleared processed file cache.")
    }

    // -------------------------------------------------------------------------
    // State cache persistence
    // -------------------------------------------------------------------------

    private fun loadWatcherCache() {
        val file = watcherCacheFile
        // With no file, the empty defaults set in the field declarations stay.
        if (!file.exists()) return
        // An unreadable cache file is ignored.
        val root = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return
        // A missing key or wrong type makes getJSONArray, getJSONObject, getDouble or getInt
        // throw. The catch at the end then drops the whole file, not just the bad field.
        try {
            val notified = root.loadWatcherCacheStrings("notifiedDownloads")
            val handledRAR = root.loadWatcherCacheStrings("handledRARReleases")
            val rejected = root.loadWatcherCacheStrings("permanentlyRejectedFiles")

            val rootCooldowns = root.getJSONObject("retryCooldowns")
            val cooldowns = mutableMapOf<String, Instant>()
            for (key in rootCooldowns.keySet()) {
                // Expiries are stored as numbers through SwiftCodable.date. saveWatcherCacheNow
                // writes them with SwiftCodable.dateValue, so the two conversions must stay
                // paired.
                cooldowns[key] = SwiftCodable.date(rootCooldowns.getDouble(key))
            }

            val rootCounts = root.getJSONObject("retryFailureCounts")
            val counts = mutableMapOf<String, Int>()
            for (key in rootCounts.keySet()) {
                counts[key] = rootCounts.getInt(key)
            }

            // One cutoff for every entry. A cooldown that expired while the app was closed is
            // dropped, and the file becomes eligible on the first scan.
            val cutoff = Instant.now()
            // Only absolute-path keys and unexpired cooldowns are kept.
            synchronized(cacheLock) {
                // The collections are swapped whole under cacheLock, so a save on the shutdown
                // hook never sees a half-loaded mix. These two sets are kept as they are because
                // their keys are names, not paths. Relative-path keys in the other three could
                // never equal a watcherStateKey, which is always absolute.
                notifiedDownloads = notified
                handledRARReleases = handledRAR
                permanentlyRejectedFiles = rejected.filterTo(mutableSetOf()) {
                    File(it).isAbsolute
                }
                retryCooldowns = cooldowns.filterTo(mutableMapOf()) { (k, v) ->
                    v.isAfter(cutoff) && File(k).isAbsolute
                }
                // Counts have no expiry and pass through the path filter only. A count whose
                // cooldown lapsed survives, and the next failure goes on to the next backoff step.
                retryFailureCounts = counts.filterTo(mutableMapOf()) { (k, _) ->
                    File(k).isAbsolute
                }
            }
        } catch (_: Exception) {
            // Malformed cache — start with defaults.
        }
    }

    /** Internal: adds a permanently-rejected file. */
    internal fun rememberPermanentRejection(url: File) {
        // watcherStateKey gives the absolute, normalized path that scanDirectory checks, so
        // "dir/./a.mkv" and "dir/a.mkv" map to the same entry.
        val filename = watcherStateKey(url)
        synchronized(cacheLock) {
            // The sets come from mutableSetOf or filterTo(mutableSetOf()), which keep insertion
            // order. At the 5,000 cap, the 500 earliest-added keys are evicted.
            permanentlyRejectedFiles.addEvictingOldest(filename, MAX_PERSISTENT_CACHE_ENTRIES)
        }
        // Called outside the lock. scheduleWatcherCacheSave takes cacheLock itself to set the
        // dirty flag.
        scheduleWatcherCacheSave()
    }

    // -------------------------------------------------------------------------
    // Debounced cache save.
    // -------------------------------------------------------------------------

    private fun scheduleWatcherCacheSave() {
        // The flag is set under the lock because saveWatcherCacheNow reads and clears it under the
        // same lock, possibly on the shutdown-hook thread.
        synchronized(cacheLock) { watcherCacheDirty = true }
        // Cancelling the previous job means each new change pushes the write back by another five
        // seconds. A steady stream of changes only reaches disk through stop, the shutdown hook or
        // a five-second gap.
        watcherCacheSaveTask?.cancel()
        // stop never cancels scope, so a job launched just before stop still writes after its
        // delay, if anything is dirty by then.
        watcherCacheSaveTask = scope.launch {
            delay(WATCHER_CACHE_SAVE_DELAY_MILLIS)
            saveWatcherCacheNow()
        }
    }

    /** Writes the cache to disk if it has unsaved changes. */
    private fun saveWatcherCacheNow() {
        // Building and writing both happen under the lock. The hook thread and the serial
        // dispatcher therefore never write the file at the same time, and mutations wait until the
        // snapshot is serialized.
        synchronized(cacheLock) {
            // Returning inside synchronized releases the lock. A clean cache costs no JSON
            // building.
            if (!watcherCacheDirty) return
            val root = JSONObject()
                .put("notifiedDownloads", JSONArray(notifiedDownloads.toList()))
                .put("handledRARReleases", JSONArray(handledRARReleases.toList()))
                .put("permanentlyRejectedFiles", JSONArray(permanentlyRejectedFiles.toList()))
            val cooldowns = JSONObject()
            for ((k, v) in retryCooldowns) {
                cooldowns.put(k, SwiftCodable.dateValue(v))
            }
            root.put("retryCooldowns", cooldowns)
            val counts = JSONObject()
            for ((k, v) in retryFailureCounts) counts.put(k, v)
            root.put("retryFailureCounts", counts)
            try {
                SwiftCodable.writeAtomically(
                    watcherCacheFile,
                    root.toString(),
                )
            } catch (cause: Exception) {
                // The flag is cleared after a failed write as well. The next mutation marks it
                // dirty again, and the save that follows writes the whole state, not only the
                // newest change.
                AppLogger.warning(
                    "GenericFileCache: saveImmediately failed for watcherStateCache.json: " +
                        (cause.message ?: cause),
                )
            }
            watcherCacheDirty = false
        }
    }

    // -------------------------------------------------------------------------
    // Watch folder resolution
    // -------------------------------------------------------------------------

    /** Configured watch folders, normalized, keeping only existing directories. */
    private fun resolvedWatchFolders(): List<File> = settings.watcherFolders
        .map { File(it).absoluteFile.normalize() }
        .filter { it.isDirectory }

    /**
     * Folders are checked for existence here, so the same saved setting can give different lists
     * at different times. Equality of this Triple is what distinctUntilChanged in start compares.
     */
    internal fun currentWatcherSettings(): Triple<Boolean, List<File>, Boolean> = Triple(
        settings.isWatcherEnabled,
        resolvedWatchFolders(),
        settings.autoApplyRenames,
    )

    internal fun watcherSettingsDidChange(
        isEnabled: Boolean,
        urls: List<File>,
        autoApply: Boolean,
    ) {
        // List equality is element by element, so merely reordering the saved folders counts as a
        // change.
        val changed = (lastWatcherEnabled != isEnabled) ||
            (lastWatcherURLs != urls) ||
            (lastWatcherAutoApply != autoApply)
        // A null last value counts as disabled. The first enabled apply therefore takes the "just
        // enabled" branch below.
        val wasEnabled = lastWatcherEnabled ?: false

        lastWatcherEnabled = isEnabled
        lastWatcherURLs = urls
        lastWatcherAutoApply = autoApply

        if (changed) {
            val urlsDescription = urls
                .joinToString(", ") { it.path }
                .ifEmpty { "none" }
            AppLogger.info(
                "Watcher settings changed: enabled=$isEnabled, " +
                    "autoApply=$autoApply, urls=[$urlsDescription]",
            )
        }

        // Checked on every call, even when nothing changed, so a lost tier takes effect at the
        // next settings revision or planChanged.
        if (!canUseWatcher()) {
            // The upgrade message is logged only when something changed or the watcher had been
            // on. Repeated calls while locked out stay silent.
            if (changed || wasEnabled) {
                AppLogger.info(
                    "Watcher not started: " +
                        TierCapability.FolderWatcher.upgradeMessage,
                )
            }
            stopWatchingAll()
            // Recording disabled makes the next permitted call see wasEnabled as false. That call
            // counts as changed when isEnabled is true and resolves the folders again.
            lastWatcherEnabled = false
            return
        }

        if (isEnabled && urls.isNotEmpty()) {
            // On the edge from off to on, the folder list is resolved again instead of reusing
            // urls. startWatching diffs against the open sources, so an unchanged list opens
            // nothing new but still restarts the fallback timer.
            startWatching(if (!wasEnabled) resolvedWatchFolders() else urls)
        } else {
            AppLogger.info(
                "Watcher conditions not met (enabled=$isEnabled, " +
                    "urls=${urls.size}). Stopping all watchers.",
            )
            // The announcement below passes saved folders minus resolved ones. With 3 saved and 1
            // existing it passes 2 and shows the drive text. With none saved it passes 0 and shows
            // the choose-a-folder text.
            stopWatchingAll()
            // An enabled watcher with no usable folder imports nothing, so
            // tell the user instead of stopping silently.
            if (isEnabled) announceNoWatchFolder(
                settings.watcherFolders.size - resolvedWatchFolders().size,
            )
        }
    }

    // Re-announces at most every 12 hours; the stamp is committed
    // synchronously.
    private fun announceNoWatchFolder(unreachable: Int) {
        // Epoch seconds as a Double, stored as a string under NO_FOLDER_NOTIFIED_AT_KEY.
        val now = System.currentTimeMillis() / 1000.0
        // A missing or unparsable stamp reads as 0.0, so the first announcement always goes out.
        val last = defaults.getString(NO_FOLDER_NOTIFIED_AT_KEY, null)
            ?.toDoubleOrNull() ?: 0.0
        // Worked example: last stamp 1000.0 and now 44000.0 gives 43000, which is not above 43200,
        // so it returns. At 44201.0 it goes on.
        if (!(now - last > NO_FOLDER_NOTIFY_INTERVAL_SECONDS)) return
        // The stamp is written before the message is built and posted. Any later call within 12
        // hours returns at the check above, whichever message variant was sent.
        defaults.edit().putString(NO_FOLDER_NOTIFIED_AT_KEY, now.toString()).commit()

        // A positive count means saved folders exist but are not directories right now, for
        // example on an unplugged drive.
        val detail = if (unreachable > 0) {
            "The folder you chose cannot be opened right now " +
                "($unreachable saved). Check that its drive is connected, " +
                "or choose it again in Settings."
        } else {
            "No watch folder is set, so finished releases are not imported. " +
                "Choose one in Settings."
        }
        AppLogger.error("Watcher is on but has no usable watch folder: $detail")
        // Both message variants go out under the same id, "watcher-no-folder".
        notifier.post(
            "watcher-no-folder",
            "Downloads Are Not Being Imported",
            detail,
            true,
        )
    }

    private fun startWatching(urls: List<File>) {
        // Normalizing matches how keys were stored by earlier calls, so "a/./b" and "a/b" are one
        // root.
        val newSet = urls.map { it.absoluteFile.normalize() }.toSet()
        val currentSet = dispatchSources.keys.toSet()

        // Tear down removed sources.
        for (removed in currentSet - newSet) {
            // stopWatching also closes the subfolder subscriptions beneath the removed root.
            stopWatching(removed)
        }

        // Start added sources. If none of them can be watched, tell the
        // user the chosen folders are unusable.
        var unreachable = 0
        for (added in newSet - currentSet) {
            // Only newly added roots are opened. Roots that stay in the list keep their
            // subscription and are not rescanned here.
            if (!startWatching(added)) unreachable++
        }
        // The notice goes out only when nothing at all is watched. If one root opens and another
        // fails, startWatching(File) just logs the failure.
        if (dispatchSources.isEmpty() && unreachable > 0) {
            announceNoWatchFolder(unreachable)
        }

        // Called on every diff, which also restarts the 120-second countdown. With no open sources
        // it only cancels the old timer.
        startPeriodicFallbackScan()
    }

    /**
     * Starts a DirectoryEvents subscription for [url]; on subscribe we also
     * run an initial scan so files sitting in the watch folder before we
     * opened it are picked up.
     *
     * Returns whether the folder is now actually being watched. False means
     * the subscription could not be opened; the caller uses this to announce
     * an unusable folder.
     */
    private fun startWatching(url: File): Boolean {
        // A root that is already open counts as watched, so repeated calls never stack
        // subscriptions on one folder.
        if (dispatchSources.containsKey(url)) return true

        val source = try {
            // The callback hops onto scope, so onDirectoryEvent always runs on the serial
            // dispatcher, whichever thread delivers the event.
            fileEvents.watch(url) {
                scope.launch { onDirectoryEvent(url) }
            }
        } catch (cause: Exception) {
            AppLogger.error(
                "Watcher failed to watch ${url.path}: " +
                    (cause.message ?: cause),
            )
            return false
        }
        // Only roots that opened are recorded. The fallback timer, stopWatching and
        // stopWatchingAll all work from these keys.
        dispatchSources[url] = source
        AppLogger.info("Watcher started successfully for directory: ${url.path}")

        // Subfolder subscriptions report events for this root, so a write deep in the tree rescans
        // the whole root.
        refreshSubdirectoryWatchers(url)

        // Queued as its own job so startWatching returns at once. While it is suspended in
        // waitForSeeding, events may already trigger scans of the same root.
        scope.launch {
            processingService.waitForSeeding()
            scanDirectoryForNewFiles(url)
        }
        return true
    }

    /** Coalescing entry point invoked on directory-write events. */
    internal fun onDirectoryEvent(rootURL: File) {
        // nanoTime is monotonic, so wall-clock changes cannot stretch or shrink the window.
        val now = System.nanoTime()
        // The first event of a burst stores its time and later events keep it. The window is
        // measured from the start of the burst.
        val first = firstEventTimestamps.getOrPut(rootURL) { now }
        // Each event cancels the pending delayed scan. A burst with short gaps therefore ends in a
        // single scan 1.5 seconds after its last event.
        scanTasks.remove(rootURL)?.cancel()

        // Worked example: events arrive once a second. Each one resets the 1.5-second delay, until
        // the event arriving 10 s or more after the first scans at once and clears the stamp. The
        // next event then opens a new window.
        if (now - first >= MAX_DEBOUNCE_WINDOW_NANOS) {
            // Max debounce window exceeded — fire immediately so the user
            // sees progress during long continuous writes.
            firstEventTimestamps.remove(rootURL)
            refreshSubdirectoryWatchers(rootURL)
            scanDirectoryForNewFiles(rootURL)
            return
        }

        // The job removes its own entries before scanning, so an event that arrives later starts a
        // fresh window and a fresh delayed job.
        scanTasks[rootURL] = scope.launch {
            delay(EVENT_DEBOUNCE_MILLIS)
            firstEventTimestamps.remove(rootURL)
            scanTasks.remove(rootURL)
            refreshSubdirectoryWatchers(rootURL)
            scanDirectoryForNewFiles(rootURL)
        }
    }

    private fun stopWatching(url: File) {
        // remove returns null for a root that isn't open, so nothing is logged then. Subfolder
        // cleanup below runs either way.
        dispatchSources.remove(url)?.let {
            closeQuietly(it)
            AppLogger.info("Watcher stopped for directory: ${url.path}")
        }
        removeSubdirectoryWatchers(url)
    }

    private fun stopWatchingAll() {
        // Closes every root, then every subfolder subscription whatever its root, then the timer.
        // Afterwards both maps are empty.
        for ((url, source) in dispatchSources) {
            closeQuietly(source)
            AppLogger.info("Watcher stopped for directory: ${url.path}")
        }
        dispatchSources.clear()
        for (sub in subdirSources.values) closeQuietly(sub)
        subdirSources.clear()
        stopPeriodicFallbackScan()
    }

    // -------------------------------------------------------------------------
    // Subdirectory watchers
    // -------------------------------------------------------------------------

    private fun refreshSubdirectoryWatchers(rootURL: File) {
        // With subfolder scanning off, nothing is opened or closed here. Subscriptions made while
        // it was on stay until their root is stopped.
        if (!settings.subfolderScanningEnabled) return
        val currentSubdirs = LinkedHashSet<File>()
        // enumerateSubdirs stops at MAX_SUBDIR_WATCHERS_PER_ROOT and its Boolean result is
        // ignored. A capped list is treated as complete, so a watched folder outside it is closed
        // below.
        enumerateSubdirs(rootURL, currentSubdirs)

        // Only this root's subscriptions are compared, so other roots' subfolders are left alone.
        // Keys from enumerateSubdirs are already normalized, matching isStrictDescendant.
        val watchedSubdirs = subdirSources.keys.filter { isStrictDescendant(it, rootURL) }.toSet()
        // Tear down gone.
        for (gone in watchedSubdirs - currentSubdirs) {
            subdirSources.remove(gone)?.let { closeQuietly(it) }
        }
        // Start new.
        for (newDir in currentSubdirs - watchedSubdirs) {
            val source = try {
                // The captured rootURL means an event in any subfolder rescans the whole root, not
                // just that subfolder.
                fileEvents.watch(newDir) {
                    scope.launch { onDirectoryEvent(rootURL) }
                }
            } catch (_: Exception) {
                // Per-subdir failure is non-fatal.
                continue
            }
            // A subfolder that fails to open is not recorded, so the next refresh tries it again.
            subdirSources[newDir] = source
        }
    }

    private fun removeSubdirectoryWatchers(rootURL: File) {
        // Matches only subfolders strictly under the root. The root's own subscription lives in
        // dispatchSources and stopWatching closes it.
        val toRemove = subdirSources.keys.filter { isStrictDescendant(it, rootURL) }
        for (key in toRemove) {
            subdirSources.remove(key)?.let { closeQuietly(it) }
        }
    }

    /**
     * Drops every directory subscription owned under [directory], the
     * directory itself included, so a removed folder does not keep a
     * handle open.
     */
    private fun releaseWatchers(directory: File) {
        val dir = directory.absoluteFile.normalize()
        // Unlike removeSubdirectoryWatchers, this also matches the directory itself, since a
        // subfolder about to be trashed is a key of its own here. Root subscriptions in
        // dispatchSources are not touched.
        val toRemove = subdirSources.keys.filter { it == dir || isStrictDescendant(it, dir) }
        for (key in toRemove) {
            subdirSources.remove(key)?.let { closeQuietly(it) }
        }
    }

    // -------------------------------------------------------------------------
    // Periodic fallback scan.
    // -------------------------------------------------------------------------

    private fun startPeriodicFallbackScan() {
        // Cancelling first guarantees a single timer loop.
        periodicScanTask?.cancel()
        // With no open roots no timer starts. The cancel above has still stopped any old one.
        if (dispatchSources.isEmpty()) return
        periodicScanTask = scope.launch {
            while (isActive) {
                delay(PERIODIC_SCAN_INTERVAL_MILLIS)
                // One pending debounced scan skips the whole round for every root, not only for
                // the root that is pending.
                if (eventDrivenScanPending) {
                    AppLogger.debug(
                        "Periodic fallback scan skipped — " +
                            "event-driven scan already pending.",
                    )
                    continue
                }
                // A snapshot of this round's roots. An empty map ends the loop for good, and only
                // the next startWatching call starts a new timer.
                val urls = dispatchSources.keys.toList()
                if (urls.isEmpty()) break
                AppLogger.debug(
                    "Periodic fallback scan running for ${urls.size} watched folder(s).",
                )
                for (rootURL in urls) {
                    refreshSubdirectoryWatchers(rootURL)
                    scanDirectoryForNewFiles(rootURL)
                }
            }
        }
        AppLogger.info(
            "Periodic fallback scan timer started " +
                "(interval: ${PERIODIC_SCAN_INTERVAL_MILLIS / 1000}s).",
        )
    }

    private fun stopPeriodicFallbackScan() {
        periodicScanTask?.cancel()
        periodicScanTask = null
    }

    // -------------------------------------------------------------------------
    // Scan entry.
    // -------------------------------------------------------------------------

    private fun scanDirectoryForNewFiles(url: File) {
        // finally resets the flag even when the scan throws.
        _isScanning.value = true
        try {
            scanDirectory(url)
        } finally {
            _isScanning.value = false
        }
    }

    private fun scanDirectory(url: File) {
        // Only these extensions count as media. Everything else lands in skippedFiles, which the
        // later stages search for temp downloads and RAR parts.
        val mediaFileExtensions = VIDEO_EXTENSIONS

        var newMediaFiles: MutableList<MediaEntry> = mutableListOf()
        val skippedFiles = mutableListOf<SkippedFile>()

        // Top-level scan.
        scanFilesInDirectory(
            directory = url,
            mediaExtensions = mediaFileExtensions,
            sourceSubfolder = null,
            mediaFiles = newMediaFiles,
            skippedFiles = skippedFiles,
        )

        // Recursive subdirectory scan.
        if (settings.subfolderScanningEnabled) {
            // Taken before the subfolder pass, so the log below counts only files found in
            // subdirectories.
            val preCount = newMediaFiles.size
            scanSubdirectoriesRecursively(
                rootURL = url,
                currentURL = url,
                topLevelSubfolder = null,
                mediaExtensions = mediaFileExtensions,
                mediaFiles = newMediaFiles,
                skippedFiles = skippedFiles,
            )
            val newCount = newMediaFiles.size - preCount
            AppLogger.debug(
                "Subfolder scan complete: found $newCount media file(s) in subdirectories.",
            )
        } else {
            AppLogger.debug(
                "Subfolder scanning is disabled — only root-level files are checked.",
            )
        }

        // Delete-old-files threshold
        if (settings.deleteOldFilesEnabled && settings.deleteOldFilesDays > 0) {
            // The same cutoff arithmetic as in deleteOldFiles. An entry whose file was already
            // trashed reads a null date and stays in the list, but it drops out at the size check
            // below, where Files.size fails.
            deleteOldFiles(url, mediaFileExtensions)
            // Drop files older than the threshold (they were just deleted).
            val cutoff = Instant.now()
                .minusSeconds(settings.deleteOldFilesDays.toLong() * SECONDS_PER_DAY)
            // Worked example: with a 7-day threshold, a file modified 8 days ago is removed from
            // the candidates here even if trashing it failed.
            newMediaFiles = newMediaFiles.filterNot { entry ->
                modificationDate(entry.fileURL)?.isBefore(cutoff) == true
            }.toMutableList()
        }

        // Log skipped files one-line summary.
        if (skippedFiles.isNotEmpty()) {
            // A LinkedHashMap keeps the reasons in first-seen order, for example "3 Not a
            // recognized media file extension, 1 Not a regular file".
            val reasonCounts = LinkedHashMap<String, Int>()
            for (item in skippedFiles) {
                reasonCounts[item.reason] = (reasonCounts[item.reason] ?: 0) + 1
            }
            val summary = reasonCounts.entries.joinToString(", ") { "${it.value} ${it.key}" }
            AppLogger.debug("Watcher skipped ${skippedFiles.size} file(s): $summary")
        }

        // Compare with the previous scan's sizes and defer files whose size
        // is not yet stable.
        val stableMediaFiles: MutableList<MediaEntry> = mutableListOf()
        // Counts every deferral, not only size changes: an unreadable size, a size not seen
        // before, a changed or zero size, and a file held open.
        var sizeChanged = 0
        val currentSizes = mutableMapOf<String, Long>()
        for (entry in newMediaFiles) {
            val filename = entry.fileURL.name
            val sizeKey = watcherStateKey(entry.fileURL)
            val currentSize = try {
                Files.size(entry.fileURL.toPath())
            } catch (_: Exception) {
                sizeChanged++
                continue
            }
            currentSizes[sizeKey] = currentSize
            val previous = previousFileSizes[sizeKey]
            // Worked example: a file first seen at 700 MB is deferred because there is no previous
            // size. At 900 MB on the next scan it is deferred again. Once two consecutive scans of
            // this root read the same nonzero size, it passes, so every file waits at least one
            // extra scan.
            if (previous == null || previous != currentSize || currentSize <= 0L) {
                // Size unseen, changed or zero → file is still being written.
                sizeChanged++
                continue
            }
            // Size stable; still defer files another program holds open.
            val path = entry.fileURL.toPath()
            // A size was already recorded above for a locked file, so it passes on the first scan
            // after release, provided its size is unchanged.
            if (PathRules.isHeldByAnotherProgram(path)) {
                AppLogger.debug(
                    "Watcher: '$filename' deferred: file locked by another process",
                )
                sizeChanged++
                continue
            }
            stableMediaFiles.add(entry)
        }
        // When one scan sees more than 5,000 files, the whole map is emptied, including other
        // roots' sizes. Their files then wait one more scan.
        if (currentSizes.size > MAX_STABILITY_CACHE_ENTRIES) {
            previousFileSizes = HashMap()
        }
        // Replace only this root's entries, keyed by the watcher state key
        // root prefix.
        val scopePrefix = watcherStateKey(url) + File.separator
        // The trailing separator keeps root "/w" from matching "/w2/x". Without this prefix
        // filter, a scan of one root would erase another root's sizes and restart that root's
        // stability wait.
        previousFileSizes.keys.removeAll { it.startsWith(scopePrefix) }
        previousFileSizes.putAll(currentSizes)
        if (sizeChanged > 0) {
            AppLogger.debug(
                "Watcher: $sizeChanged file(s) deferred — waiting for file size to stabilize.",
            )
        }
        newMediaFiles = stableMediaFiles

        // Track in-progress downloads.
        checkForNewDownloads(skippedFiles)

        if (settings.rarDetectionEnabled) {
            // Also reads skippedFiles, since .rar and .r00 parts are not video extensions.
            detectAndHandleRARReleases(skippedFiles)
        }

        if (newMediaFiles.isEmpty()) {
            AppLogger.debug(
                "Watcher scan complete: 0 media files found (root + subdirectories). " +
                    "${skippedFiles.size} non-media files skipped.",
            )
            // Sibling cleanup runs even when no media was found.
            if (settings.subfolderScanningEnabled && settings.subfolderCleanupEnabled) {
                // Launched as a separate job, so it runs after this scan returns. An empty set,
                // because no subfolder was processed.
                scope.launch { cleanupCleanupOnlySiblingSubfolders(url, emptySet()) }
            }
            return
        }

        AppLogger.debug(
            "Watcher scan found ${newMediaFiles.size} media file(s) total. Checking for duplicates...",
        )

        // Drop expired retry cooldowns.
        val now = Instant.now()
        synchronized(cacheLock) {
            // Expired entries go before the filter. The filter compares expiry again anyway, so
            // this mainly keeps the map small. No save is scheduled for this removal.
            retryCooldowns.entries.removeAll { !it.value.isAfter(now) }
        }

        // Drop processed, permanently rejected and cooling-down files.
        var cooldownSkipped = 0
        val unprocessedFiles = newMediaFiles.filter { entry ->
            val filename = watcherStateKey(entry.fileURL)
            // Files the processing service already records as done are dropped first, before the
            // persisted sets are consulted.
            if (processingService.isProcessed(entry.fileURL)) return@filter false
            if (permanentlyRejectedFiles.contains(filename)) return@filter false
            val cooldownExpiry = retryCooldowns[filename]
            if (cooldownExpiry != null && now.isBefore(cooldownExpiry)) {
                cooldownSkipped++
                return@filter false
            }
            true
        }

        if (cooldownSkipped > 0) {
            // Without this line a file stuck in retry would be skipped
            // silently on every scan.
            AppLogger.debug(
                "Watcher: $cooldownSkipped file(s) in retry cooldown — " +
                    "skipping until cooldown expires.",
            )
        }

        if (unprocessedFiles.isEmpty()) {
            // All files are either already processed or in-flight.
            // De-dupe identical skip messages.
            if (newMediaFiles.size != lastAllInFlightCount) {
                // Only this branch writes the count. A later all-skipped scan with the same count
                // stays silent, even if scans that found work ran in between.
                lastAllInFlightCount = newMediaFiles.size
                AppLogger.debug(
                    "Watcher: all ${newMediaFiles.size} found media file(s) are already " +
                        "in-flight or processed. Skipping.",
                )
            }
            return
        }

        // Without auto-apply, candidates are found but none is claimed, so nothing below runs.
        if (!settings.autoApplyRenames) return

        // Claim each file; files already claimed by another scan are dropped.
        val claimedFiles = unprocessedFiles.filter {
            // markInFlight returns false for a file another scan has already claimed. On the
            // failure paths of processFilesConcurrently, claims are released with unmark.
            processingService.markInFlight(it.fileURL)
        }

        if (claimedFiles.isEmpty()) {
            AppLogger.debug(
                "Watcher: every candidate was already claimed by another scan. Skipping.",
            )
            return
        }

        // Runs as its own job so the scan returns first. process suspends while renames run, which
        // lets events and other scans interleave on the serial dispatcher.
        scope.launch {
            // Pair each file with its watch root and remember the top-level
            // subfolder it was found in.
            val subfolderMap = claimedFiles
                .mapNotNull { entry -> entry.sourceSubfolder?.let { entry.fileURL to it } }
                .toMap()
            // Every file is paired with this scan's root. processFilesConcurrently takes the root
            // of the first pair for sibling cleanup.
            process(claimedFiles.map { it.fileURL to url }, subfolderMap)
        }
    }

    /**
     * sourceSubfolder is the top-level folder under the root where the file was found, and null
     * for files in the root itself. It decides which folder is cleaned after a successful rename.
     */
    internal data class MediaEntry(
        val fileURL: File,
        val sourceSubfolder: File?,
    )

    private fun scanFilesInDirectory(
        directory: File,
        mediaExtensions: Set<String>,
        sourceSubfolder: File?,
        mediaFiles: MutableList<MediaEntry>,
        skippedFiles: MutableList<SkippedFile>,
    ) {
        /**
         * Hidden and dot-files are left out. A directory that can't be listed yields no candidates
         * and no skip entries.
         */
        val fileURLs = listVisible(directory) ?: return
        for (fileURL in fileURLs) {
            val attrs = try {
                // With NOFOLLOW_LINKS a symlink reads as neither directory nor regular file. It is
                // logged as "Not a regular file" and not followed.
                Files.readAttributes(
                    fileURL.toPath(),
                    BasicFileAttributes::class.java,
                    LinkOption.NOFOLLOW_LINKS,
                )
            } catch (cause: Exception) {
                skippedFiles.add(
                    SkippedFile(fileURL, "Could not read file attributes: ${desc(cause)}"),
                )
                continue
            }

            // Directories are skipped silently here. scanSubdirectoriesRecursively visits them
            // when subfolder scanning is on.
            if (attrs.isDirectory) continue
            if (!attrs.isRegularFile) {
                skippedFiles.add(SkippedFile(fileURL, "Not a regular file"))
                continue
            }

            // Worked examples: "Movie.MKV" gives "mkv" and passes. "Movie.mkv.part" gives "part"
            // and goes to skippedFiles for checkForNewDownloads.
            val extension = pathExtension(fileURL.name).lowercase()
            if (!mediaExtensions.contains(extension)) {
                skippedFiles.add(SkippedFile(fileURL, "Not a recognized media file extension"))
                continue
            }

            // Sidecar gate: a .aria2 file next to it means aria2 is still
            // downloading the file.
            val sidecarURL = File(fileURL.parentFile, fileURL.name + ".aria2")
            // For "a.mkv" this checks "a.mkv.aria2" in the same folder. The gate comes before the
            // keyword check, so a file still downloading is never trashed by keyword.
            if (sidecarURL.exists()) {
                skippedFiles.add(
                    SkippedFile(fileURL, "aria2 download in progress (.aria2 sidecar exists)"),
                )
                continue
            }

            // Keyword skip: a file matching one of the user's skip keywords
            // is trashed at source off the scan path. A failed trash is
            // logged, since the file will be matched again on the next scan.
            settings.matchedSkipKeyword(fileURL.name)?.let { matchedKeyword ->
                skippedFiles.add(
                    SkippedFile(fileURL, "Matched skip keyword '$matchedKeyword'"),
                )
                // The trash runs as its own job, so the scan does not wait for it.
                scope.launch {
                    try {
                        trasher.trashItem(fileURL)
                        AppLogger.info(
                            "Watcher trashed '${fileURL.name}' — " +
                                "matched skip keyword '$matchedKeyword'",
                        )
                    } catch (err: Exception) {
                        AppLogger.warning(
                            "Watcher could not trash '${fileURL.name}' " +
                                "(skip keyword '$matchedKeyword'): ${desc(err)}. " +
                                "It stays where it is and will be skipped again next scan.",
                        )
                    }
                }
                continue
            }

            // Only a file that passed every gate above becomes a candidate.
            mediaFiles.add(MediaEntry(fileURL, sourceSubfolder))
        }
    }

    private fun scanSubdirectoriesRecursively(
        rootURL: File,
        currentURL: File,
        topLevelSubfolder: File?,
        mediaExtensions: Set<String>,
        mediaFiles: MutableList<MediaEntry>,
        skippedFiles: MutableList<SkippedFile>,
    ) {
        val contents = listVisible(currentURL) ?: return
        // isDirectory reads attributes without following links, so symlinked folders are never
        // descended, which also rules out link loops.
        val subdirs = contents.filter { isDirectory(it) }

        // Logged once per scan, at the top-level call.
        if (currentURL == rootURL) {
            AppLogger.debug(
                "Subfolder scan: found ${subdirs.size} subdirectorie(s) in root watch folder.",
            )
        }

        for (subdir in subdirs) {
            // Always preserve the original top-level
            // subfolder so nested subdirectories are cleaned up properly.
            val resolvedTopLevel = topLevelSubfolder ?: subdir
            // Worked example: "root/Show/Season 1/e.mkv" gets sourceSubfolder "root/Show". Unlike
            // enumerateSubdirs, this walk has no folder cap.
            scanFilesInDirectory(
                directory = subdir,
                mediaExtensions = mediaExtensions,
                sourceSubfolder = resolvedTopLevel,
                mediaFiles = mediaFiles,
                skippedFiles = skippedFiles,
            )
            scanSubdirectoriesRecursively(
                rootURL = rootURL,
                currentURL = subdir,
                topLevelSubfolder = resolvedTopLevel,
                mediaExtensions = mediaExtensions,
                mediaFiles = mediaFiles,
                skippedFiles = skippedFiles,
            )
        }
    }

    // -------------------------------------------------------------------------
    // Incomplete-download detection.
    // -------------------------------------------------------------------------

    private fun checkForNewDownloads(skippedFiles: List<SkippedFile>) {
        var newDownloadCount = 0
        for (item in skippedFiles) {
            val filename = item.url.name
            val ext = pathExtension(filename).lowercase()
            // Worked example: "Movie.mkv.part" passes with "part", its inner name "Movie.mkv" has
            // "mkv", and it is counted. "Setup.zip.part" fails the video check below and is
            // ignored.
            if (!INCOMPLETE_TEMP_EXTENSIONS.contains(ext)) continue

            // The remainder after stripping a temp extension is the final
            // filename; its video extension determines whether it's a media
            // download.
            val innerName = deletingPathExtension(filename)
            val innerExt = pathExtension(innerName).lowercase()
            if (!VIDEO_EXTENSIONS.contains(innerExt)) continue

            // Check and insert happen under one lock hold, so a name is counted at most once even
            // with the shutdown hook running.
            synchronized(cacheLock) {
                if (!notifiedDownloads.contains(filename)) {
                    notifiedDownloads.addEvictingOldest(
                        filename,
                        MAX_PERSISTENT_CACHE_ENTRIES,
                    )
                    newDownloadCount++
                }
            }
        }

        if (newDownloadCount > 0) {
            // A save is scheduled only when a new name was added, so repeated scans of the same
            // download write nothing.
            scheduleWatcherCacheSave()
            // Rate-limit the INFO log.
            val now = Instant.now()
            val nowMillis = now.toEpochMilli()
            val lastLogMillis = lastDownloadDetectionLogDate.toEpochMilli()
            // At most one INFO line per 60 seconds. Counts from the quiet period are not added to
            // the next line.
            if (nowMillis - lastLogMillis >= 60_000L) {
                lastDownloadDetectionLogDate = now
                AppLogger.info(
                    "Watcher detected $newDownloadCount new in-progress download(s) in watched folder",
                )
            }
        }
    }

    // -------------------------------------------------------------------------
    // RAR release detection + auto-skip.
    // -------------------------------------------------------------------------

    private fun isRARExtension(ext: String): Boolean {
        // Matches "rar" in any case, or the split-volume pattern: "r00" through "r99".
        val lower = ext.lowercase()
        if (lower == "rar") return true
        return RAR_SPLIT_PATTERN.matches(lower)
    }

    private fun detectAndHandleRARReleases(skippedFiles: List<SkippedFile>) {
        // Both pathExtension and isRARExtension ignore case, so "X.RAR" and "X.R01" qualify.
        val rarFiles = skippedFiles.filter { isRARExtension(pathExtension(it.url.name)) }
        if (rarFiles.isEmpty()) return

        // Group by (parentDir, baseName) so `.rar` + `.r00` from the same
        // release land in the same group.
        val releaseGroups = LinkedHashMap<Pair<File?, String>, MutableList<File>>()
        for (entry in rarFiles) {
            val baseName = deletingPathExtension(entry.url.name)
            // Worked example: "Show.S01E01.rar" and "Show.S01E01.r00" in one folder share base
            // "Show.S01E01" and form one group. "Show.S01E01.part1.rar" has base
            // "Show.S01E01.part1" and forms its own group.
            val key = entry.url.absoluteFile.parentFile to baseName
            releaseGroups.getOrPut(key) { mutableListOf() }.add(entry.url)
        }

        // Dedupe: only act on releases we haven't handled yet.
        for ((key, archiveURLs) in releaseGroups) {
            val (parentDir, baseName) = key
            // "Show.S01E01" becomes "show s01e01". The key has no folder, so the same release name
            // in another folder counts as already handled.
            val releaseKey = normalizeReleaseName(baseName)
            val isNewRelease: Boolean
            // Check and insert in one lock hold, matching checkForNewDownloads.
            synchronized(cacheLock) {
                if (handledRARReleases.contains(releaseKey)) {
                    isNewRelease = false
                } else {
                    handledRARReleases.addEvictingOldest(
                        releaseKey,
                        MAX_PERSISTENT_CACHE_ENTRIES,
                    )
                    isNewRelease = true
                }
            }
            // The release is marked handled before anything is trashed. One whose trash fails is
            // still not handled again while its key stays in the set.
            if (!isNewRelease) continue
            scheduleWatcherCacheSave()

            // Collect all files belonging to this release so we can trash
            // them too.
            val filesToTrash = LinkedHashSet<File>(archiveURLs)
            // Adds every visible file whose name, minus its last extension, equals the base.
            // "Show.S01E01.nfo" or "Show.S01E01.sfv" are trashed along with the archive parts.
            val siblings = parentDir?.let { listVisible(it) }
            if (siblings != null) {
                for (fileURL in siblings) {
                    if (deletingPathExtension(fileURL.name) == baseName) {
                        filesToTrash.add(fileURL)
                    }
                }
            }

            val fileCount = filesToTrash.size
            AppLogger.warning(
                "RAR archive detected: '$baseName' ($fileCount related file(s)). " +
                    "Trashing and skipping release.",
            )

            var trashedCount = 0
            for (fileURL in filesToTrash) {
                // Per-file error handling.
                try {
                    // Each file is trashed in its own try, so one failure doesn't stop the rest.
                    // Trashing here runs in line on the serial dispatcher.
                    trasher.trashItem(fileURL)
                    trashedCount++
                } catch (cause: Exception) {
                    AppLogger.error(
                        "Failed to trash '${fileURL.name}': ${desc(cause)}",
                    )
                }
            }
            AppLogger.info("Trashed $trashedCount file(s) for RAR release: $baseName")
            // Launched separately because RARReleaseSkip.skip can pause for minutes between
            // retries. Its suspension frees the dispatcher. skip gets the raw base name and
            // normalizes it through the lambda.
            scope.launch { skipRARRelease(baseName) }
        }
    }

    /**
     * arrQueueSkipper is read inside each lambda, once per attempt, so a skipper set after the
     * trash is still used on retries. While it is null, both lambdas return null and skip treats
     * both services as not configured.
     */
    private suspend fun skipRARRelease(name: String) {
        // Asks Sonarr and Radarr to skip the trashed release's queue items.
        RARReleaseSkip.skip(
            name,
            { normalizeReleaseName(it) },
            listOf(
                "Sonarr" to { arrQueueSkipper?.sonarr },
                "Radarr" to { arrQueueSkipper?.radarr },
            ),
        )
    }

    // -------------------------------------------------------------------------
    // Retry cooldown (exponential backoff).
    // -------------------------------------------------------------------------

    internal fun startRetryCooldown(url: File) {
        val filename = watcherStateKey(url)
        synchronized(cacheLock) {
            // The count already includes this failure, so the first failure uses exponent 0.
            val count = (retryFailureCounts[filename] ?: 0) + 1
            retryFailureCounts[filename] = count
            // 2^(count-1) × base, clamped at MAX: 30 → 60 → 120 → 240 → capped
            // at 300 seconds.
            val exponential = RETRY_BASE_SECONDS * 2.0.pow((count - 1).toDouble())
            // Worked example: the fifth failure gives 30 × 16 = 480, which clamps to 300. Later
            // failures keep raising the count, but the cooldown stays at 300 seconds.
            val cooldownSeconds = minOf(exponential, RETRY_MAX_SECONDS)
            // A wall-clock Instant, persisted through the cache, so a cooldown keeps running
            // across restarts until loadWatcherCache drops it once expired.
            retryCooldowns[filename] = Instant.now().plusMillis((cooldownSeconds * 1000).toLong())
        }
        scheduleWatcherCacheSave()
    }

    // -------------------------------------------------------------------------
    // Core processing pipeline.
    // -------------------------------------------------------------------------

    internal suspend fun process(files: List<Pair<File, File>>, subfolderMap: Map<File, File>) {
        if (files.isEmpty()) return
        // Without auto-apply, release the claimed files and rename nothing.
        if (!settings.autoApplyRenames) {
            // Releases the claims scanDirectory took if auto-apply was switched off before this
            // job ran.
            for ((url, _) in files) processingService.unmark(url)
            return
        }
        AppLogger.info("Watcher found ${files.size} new file(s) to process.")
        processFilesConcurrently(files, subfolderMap)
    }

    private suspend fun processFilesConcurrently(
        files: List<Pair<File, File>>,
        subfolderMap: Map<File, File>,
    ) {
        var successCount = 0
        var failedCount = 0
        var movieCount = 0
        var seriesCount = 0
        var animeCount = 0
        val successfulRecords = mutableListOf<RenameRecord>()
        val processedSubfolders = LinkedHashSet<File>()
        var hasCrossDirMove = false

        // Results are kept in the order the engine emitted them and awaited in that order below.
        val deferred: MutableList<Deferred<RenameTaskResult>> = mutableListOf()
        // Matching emits items as a flow. Each rename is started with scope.async while matching
        // goes on, but on the single-thread dispatcher renames interleave only where applyRename
        // suspends.
        processingService.engine.process(files.map { RenamerInputFile(it.first, it.second) })
            .collect { item ->
                val renamerResult = item.result.getOrElse { error ->
                    // No match: the file stays in the watch folder and is tried again after the
                    // cooldown, like a failed rename.
                    AppLogger.warning("Watcher could not match ${item.url.name}: ${desc(error)}")
                    // A match failure starts the same backoff as a failed rename and releases the
                    // claim. A scan after the cooldown can claim the file again.
                    startRetryCooldown(item.url)
                    processingService.unmark(item.url)
                    return@collect
                }
                // Apply each rename in its own task; results are gathered in
                // order below.
                val url = renamerResult.originalURL
                val subfolder = subfolderMap[url]
                deferred.add(
                    scope.async {
                        try {
                            RenameTaskResult(
                                url = url,
                                record = processingService.applyRename(renamerResult, RenameSource.watcher),
                                renamerResult = renamerResult,
                                error = null,
                                subfolder = subfolder,
                            )
                        } catch (cause: Exception) {
                            RenameTaskResult(
                                url = url,
                                record = null,
                                renamerResult = renamerResult,
                                error = cause,
                                subfolder = subfolder,
                            )
                        }
                    },
                )
            }

        // Handled in emission order, not in the order the renames finished. Counts and coordinator
        // entries follow that order.
        for (taskResult in deferred) {
            val result = taskResult.await()
            val url = result.url
            val renamerResult = result.renamerResult
            val record = result.record
            val error = result.error

            if (record != null) {
                successfulRecords.add(record)
                successCount++

                // The file succeeded, so its retry backoff resets.
                val successFilename = watcherStateKey(renamerResult.originalURL)
                synchronized(cacheLock) {
                    retryCooldowns.remove(successFilename)
                    retryFailureCounts.remove(successFilename)
                }

                // Within one batch, the last success handled wins.
                _lastProcessedFile.value = renamerResult.newURL
                _lastProcessedDate.value = Instant.now()
                // Count by the effective media type of the chosen match.
                val effectiveType = processingService.effectiveMediaType(renamerResult)
                // The when covers every MediaType value.
                when (effectiveType) {
                    MediaType.movie -> movieCount++
                    MediaType.series -> seriesCount++
                    MediaType.anime -> animeCount++
                }

                // Register the completed item with the coordinator.
                val beforeAfter = BeforeAfterItem(
                    beforeURL = renamerResult.originalURL,
                    scopeURL = renamerResult.securityScopedURL,
                    afterURL = renamerResult.newURL,
                    outcome = BeforeAfterOutcome.renamed,
                    message = "Auto-processed by watcher.",
                    state = ProcessingState.completed,
                    mediaType = effectiveType,
                    audioLanguages = renamerResult.audioLanguages,
                )
                // coordinator is @Volatile and may be null. Then nothing is registered.
                coordinator?.addWatcherResult(beforeAfter, Result.success(renamerResult))

                val originalName = renamerResult.originalURL.name
                val newName = renamerResult.newURL.name
                if (originalName != newName) {
                    AppLogger.info("Watcher renamed '$originalName' → '$newName'")
                } else {
                    AppLogger.debug(
                        "Watcher confirmed name unchanged: '$originalName'",
                    )
                }

                // Forget in-progress download entries for this file, since
                // it is done.
                synchronized(cacheLock) {
                    // Worked example: after "Movie.mkv" is renamed, "Movie.mkv.part",
                    // "Movie.mkv.!qb" and the other temp names are forgotten, so a later download
                    // under the same name is counted again.
                    for (ext in INCOMPLETE_TEMP_EXTENSIONS) {
                        notifiedDownloads.remove("$originalName.$ext")
                    }
                }
                scheduleWatcherCacheSave()

                // Only successful files record their subfolder. A subfolder whose files all failed
                // is not cleaned.
                result.subfolder?.let { processedSubfolders.add(it) }

                val originalParent = renamerResult.originalURL.absoluteFile.normalize().parentFile
                val newParent = renamerResult.newURL.absoluteFile.normalize().parentFile
                // True when any file in the batch left its folder. One such move enables
                // empty-folder removal for every processed subfolder.
                if (newParent != originalParent) hasCrossDirMove = true
            } else if (error != null) {
                val filename = renamerResult.originalURL.name
                // The name of the intended target's parent folder, used in the message, or empty
                // when there is none.
                failedCount++
                val destFolder = renamerResult.newURL.absoluteFile.parentFile?.name ?: ""

                // Test for the dead-source sentinel first.
                val isDeadSource = error is RenamerError.SourceDeletedBeforeMove
                // Missing-folder errors are expected and auto-retried.
                val isMissingFolder = !isDeadSource && isMissingFolderError(error)
                val watcherMessage = when {
                    isDeadSource ->
                        "The release was deleted before it could be organized and never " +
                            "reached the library. It has to be requested again."
                    isMissingFolder ->
                        "Destination folder '$destFolder' was removed before the file could be moved. " +
                            "The file remains in the watch folder and will be retried on the " +
                            "next scan."
                    else -> "Rename failed: ${FailedRowReason.text(error)}"
                }

                AppLogger.error("Watcher failed to apply rename for $filename: ${desc(error)}")

                // Start a retry cooldown for this file with exponential backoff.
                startRetryCooldown(url)

                // Releasing the claim lets a later scan claim the file again once its cooldown
                // passes.
                processingService.unmark(url)

                // Emit a pipeline status event for a matching watchlist item.
                val effectiveType = processingService.effectiveMediaType(renamerResult)
                val season = renamerResult.parsedInfo.season
                val episode = renamerResult.parsedInfo.episode
                // Worked example: season 1, episode 5 gives "S01E05". Movies, or series without
                // both numbers, give null.
                val episodeTag = if (
                    (effectiveType == MediaType.series || effectiveType == MediaType.anime) &&
                    season != null && episode != null
                ) {
                    String.format(Locale.ROOT, "S%02dE%02d", season, episode)
                } else {
                    null
                }
                val episodeTitle = renamerResult.chosenMatch.title
                // The first watchlist item with the chosen match's TMDB id is used. With no
                // watchlist or no match, no pipeline event is sent.
                val matchedItem = watchlist?.items?.firstOrNull {
                    it.tmdbId == renamerResult.chosenMatch.id
                }
                if (matchedItem != null) {
                    val detailMessage = when {
                        isDeadSource ->
                            "${matchedItem.title} ${episodeTag.orEmpty()}: the release " +
                                "was deleted before it could be organized and never reached " +
                                "your library. Request it again."
                        isMissingFolder ->
                            "${matchedItem.title} ${episodeTag.orEmpty()}: " +
                                "The release arrived but its destination folder was removed " +
                                "during processing. Will retry automatically."
                        else ->
                            "${matchedItem.title} ${episodeTag.orEmpty()}: " +
                                "Rename failed: ${desc(error)}"
                    }
                    pipelineStatusEngine?.emitEvent(
                        item = matchedItem,
                        type = RenamePipelineEventType.error,
                        message = detailMessage,
                        severity = when {
                            // Only a dead source is error severity. Missing-folder and other
                            // failures are warnings.
                            isDeadSource -> RenamePipelineSeverity.error
                            else -> RenamePipelineSeverity.warning
                        },
                        episodeTag = RenameSome(episodeTag),
                        episodeTitle = RenameSome(episodeTitle),
                    )
                }

                // Report the failure to the coordinator's queue.
                val beforeAfter = BeforeAfterItem(
                    beforeURL = renamerResult.originalURL,
                    scopeURL = renamerResult.securityScopedURL,
                    afterURL = renamerResult.newURL,
                    outcome = BeforeAfterOutcome.failed,
                    message = watcherMessage,
                    mediaType = effectiveType,
                    audioLanguages = renamerResult.audioLanguages,
                    // A dead source cannot be retried.
                    retriesOnNextScan = !isDeadSource,
                )
                coordinator?.addWatcherResult(beforeAfter, Result.failure(error))
            }
        }

        // All successes go to history in a single call. The filename mappings go to analytics in a
        // separate job.
        if (successfulRecords.isNotEmpty()) {
            history.add(successfulRecords)
            val mappings = successfulRecords.map { it.originalURL.name to it.newURL.name }
            analytics?.let { a -> scope.launch { a.reportFinalFilenames(mappings) } }
        }

        // Auto-process session summary.
        if (successCount > 0 || failedCount > 0) {
            // Watcher sessions are not timed; the duration is reported as zero.
            analytics?.reportRenameSession(
                successCount + failedCount,
                successCount,
                failedCount,
                movieCount,
                seriesCount,
                animeCount,
                0.0,
                true,
            )
            if (successCount > 0) {
                // Reported once per batch, with the success count in the detail text.
                analytics?.reportFeatureUsed("auto_rename", "$successCount files")
            }
        }

        if (successCount > 0) {
            // One notification per batch, not one per file.
            notifications.send(
                "Media Processed",
                "ZallaVel automatically renamed $successCount new file(s) in your monitored folder.",
                NotificationCenterService.NotificationType.AUTO_PROCESSING,
            )
        }
        if (failedCount > 0) {
            notifications.send(
                "Rename Failed",
                "$failedCount file(s) could not be renamed. They will be retried on the next scan. Check the activity feed for details.",
                NotificationCenterService.NotificationType.AUTO_PROCESSING,
            )
        }

        // Subfolder cleanup.
        if (settings.subfolderScanningEnabled && settings.subfolderCleanupEnabled) {
            // Folders are cleaned only when this batch produced a processed subfolder. Sibling
            // cleanup below runs regardless of how many renames succeeded.
            if (processedSubfolders.isNotEmpty()) {
                cleanupSubfolders(processedSubfolders, fileWasMoved = hasCrossDirMove)
            }
            // scanDirectory pairs every file with the same root, so the first pair's root stands
            // for the whole batch.
            files.firstOrNull()?.let { first ->
                val rootURL = first.second
                cleanupCleanupOnlySiblingSubfolders(rootURL, processedSubfolders)
            }
        }
    }

    /**
     * True when a rename failed because a destination folder was removed
     * while the file was being processed.
     */
    private fun isMissingFolderError(error: Throwable): Boolean {
        // Checks the message text first, then walks the causes. Worked example: an IOException
        // wrapping a NoSuchFileException returns true at depth 1.
        val desc = desc(error)
        if (desc.contains("doesn't exist") || desc.contains("folder containing")) {
            return true
        }
        // Otherwise walk the cause chain looking for a missing-file exception.
        var depth = 0
        var current: Throwable? = error
        // The depth limit of 8 also ends the walk on a cause chain that loops back on itself.
        while (current != null && depth < 8) {
            if (current is NoSuchFileException) return true
            if (current is FileNotFoundException) return true
            current = current.cause
            depth++
        }
        return false
    }

    /**
     * error is set only when applyRename threw. Otherwise record holds its return value.
     */
    internal data class RenameTaskResult(
        val url: File,
        val record: RenameRecord?,
        val renamerResult: RenamerResult,
        val error: Throwable?,
        val subfolder: File?,
    )

    // -------------------------------------------------------------------------
    // Cleanup helpers.
    // -------------------------------------------------------------------------

    private fun cleanupSubfolders(subfolders: Set<File>, fileWasMoved: Boolean) {
        /**
         * The extension set is read once, so every subfolder in this call uses the same list.
         */
        val cleanupExtensions = settings.activeCleanupExtensions
        for (subfolder in subfolders) {
            AppLogger.debug("Cleaning up subfolder: ${subfolder.name}")

            // Trashes only files with cleanup extensions, keeping subtitles that sit beside a
            // video in their own folder.
            val cleanedCount = cleanupFilesRecursively(
                subfolder = subfolder,
                extensions = cleanupExtensions,
            )
            if (cleanedCount > 0) {
                AppLogger.info("Cleaned up $cleanedCount leftover file(s) from ${subfolder.name}")
            }

            // The folder itself is removed only when some file in this batch moved to another
            // folder. A batch of in-place renames leaves the folders standing.
            if (settings.subfolderRemoveEmptyFolders && fileWasMoved) {
                removeDirectoryIfEmpty(subfolder)
            }
        }
    }

    private fun cleanupFilesRecursively(subfolder: File, extensions: Set<String>): Int {
        // An unlistable folder cleans nothing and reports 0.
        val items = listVisible(subfolder) ?: return 0
        var cleanedCount = 0
        for (itemURL in items) {
            val attrs = attributesOrNull(itemURL)
            val isDir = attrs?.isDirectory == true
            // Depth-first: a nested folder emptied by its own cleanup is removed before this
            // folder's remaining files are checked.
            if (isDir) {
                cleanedCount += cleanupFilesRecursively(itemURL, extensions)
                if (settings.subfolderRemoveEmptyFolders) {
                    removeDirectoryIfEmpty(itemURL)
                }
                continue
            }
            if (attrs?.isRegularFile != true) continue
            val ext = pathExtension(itemURL.name).lowercase()
            if (!extensions.contains(ext)) continue
            // items is this folder's listing, so a subtitle is kept only when a video sits in the
            // same folder. Worked example: "Movie.srt" beside "Movie.mkv" stays. Beside only
            // "info.nfo" it goes if "srt" is a cleanup extension.
            if (cleanupKeeps(itemURL, items)) continue
            // Skips a file that disappeared since the listing was taken.
            if (!itemURL.exists()) continue
            try {
                trasher.trashItem(itemURL)
                cleanedCount++
                AppLogger.info("Moved to Trash: ${itemURL.name}")
            } catch (cause: Exception) {
                // A failure on a file that is already gone means something else removed it first,
                // so it is logged at debug only.
                if (!itemURL.exists()) {
                    AppLogger.debug("Cleanup: '${itemURL.name}' already removed before trash")
                } else {
                    AppLogger.error("Failed to trash ${itemURL.name}: ${desc(cause)}")
                }
            }
        }
        return cleanedCount
    }

    private fun removeDirectoryIfEmpty(directory: File) {
        // listKept counts hidden files, unlike listVisible, but ignores system leftovers. A folder
        // holding only ".DS_Store" is empty, while one holding ".partial" is not. An unlistable
        // folder is left alone.
        val contents = listKept(directory) ?: return
        if (contents.isNotEmpty()) return

        // Close any watcher handles on the folder before it is trashed.
        releaseWatchers(directory)

        try {
            // Runs after releaseWatchers, so no open subscription points into the trashed folder.
            trasher.trashItem(directory)
            AppLogger.info("Moved empty subfolder to Trash: ${directory.name}")
        } catch (cause: Exception) {
            AppLogger.error("Failed to trash empty subfolder ${directory.name}: ${desc(cause)}")
        }
    }

    private fun directoryContainsOnlyCleanupFiles(
        directory: File,
        extensions: Set<String>,
    ): Boolean {
        // A folder that can't be listed is never treated as cleanup-only.
        val contents = listVisible(directory) ?: return false
        var hasAtLeastOneFile = false
        for (item in contents) {
            val attrs = attributesOrNull(item)
            if (attrs?.isDirectory == true) {
                val subDirResult = directoryContainsOnlyCleanupFiles(item, extensions)
                // A subfolder that isn't cleanup-only blocks its parent unless its whole tree is
                // empty apart from system leftovers.
                if (!subDirResult && !isDirectoryTreeEmpty(item)) return false
                if (subDirResult) hasAtLeastOneFile = true
                continue
            }
            if (attrs?.isRegularFile != true) continue
            val ext = pathExtension(item.name).lowercase()
            // Any visible regular file with another extension, a video included, disqualifies the
            // whole folder.
            if (!extensions.contains(ext)) return false
            hasAtLeastOneFile = true
        }
        // At least one cleanup file is needed. A folder holding only empty subfolders returns
        // false and is left to sweepEmptySubfolders.
        return hasAtLeastOneFile
    }

    private fun cleanupCleanupOnlySiblingSubfolders(
        watchRoot: File,
        processedSubfolders: Set<File>,
    ) {
        val cleanupExtensions = settings.activeCleanupExtensions
        val rootContents = listVisible(watchRoot) ?: return
        // Normalized, so they compare with the normalized children below. Processed folders are
        // skipped because cleanupSubfolders already handled them.
        val processedStandardized = processedSubfolders.map { it.absoluteFile.normalize() }.toSet()

        for (item in rootContents) {
            val isDir = isDirectory(item)
            if (!isDir) continue
            val standardized = item.absoluteFile.normalize()
            if (standardized in processedStandardized) continue
            if (!directoryContainsOnlyCleanupFiles(item, cleanupExtensions)) continue

            AppLogger.info(
                "Cleaning sibling subfolder '${item.name}' — contains only cleanup-eligible files.",
            )
            val cleanedCount = cleanupFilesRecursively(item, cleanupExtensions)
            if (cleanedCount > 0) {
                AppLogger.info(
                    "Cleaned $cleanedCount cleanup-only file(s) from sibling subfolder: ${item.name}",
                )
            }
            if (settings.subfolderRemoveEmptyFolders) {
                removeDirectoryIfEmpty(item)
            }
        }
    }

    private fun deleteOldFiles(rootURL: File, mediaExtensions: Set<String>) {
        val days = settings.deleteOldFilesDays
        // Repeats scanDirectory's guard, so a zero or negative setting trashes nothing.
        if (days <= 0) return
        val cutoff = Instant.now().minusSeconds(days.toLong() * SECONDS_PER_DAY)
        // Walks every subfolder whether or not subfolder scanning is on.
        deleteOldFilesRecursively(rootURL, mediaExtensions, cutoff)
    }

    private fun deleteOldFilesRecursively(
        directory: File,
        mediaExtensions: Set<String>,
        cutoff: Instant,
    ) {
        val contents = listVisible(directory) ?: return
        for (item in contents) {
            val attrs = attributesOrNull(item)
            val isDir = attrs?.isDirectory == true
            if (isDir) {
                deleteOldFilesRecursively(item, mediaExtensions, cutoff)
                continue
            }
            if (attrs?.isRegularFile != true) continue
            val ext = pathExtension(item.name).lowercase()
            if (!mediaExtensions.contains(ext)) continue
            // The modification time comes from attributes read without following links. Worked
            // example: with 30 days, a video modified 31 days ago is trashed.
            val modDate = attrs.lastModifiedTime().toInstant()
            if (!modDate.isBefore(cutoff)) continue
            try {
                trasher.trashItem(item)
                AppLogger.info(
                    "Deleted old file (${settings.deleteOldFilesDays}d threshold): ${item.name}",
                )
            } catch (cause: Exception) {
                AppLogger.error("Failed to delete old file ${item.name}: ${desc(cause)}")
            }
        }
    }

    internal fun sweepEmptySubfolders(rootURL: File) {
        val children = listVisible(rootURL) ?: return
        val now = Instant.now()
        // Only the last path component of each target folder is compared, and case is ignored on
        // Windows only. Worked example: a target of "/media/Movies" protects a child named
        // "Movies" in this root.
        val protectedNames: Set<String> = listOfNotNull(
            settings.moviesTargetFolder,
            settings.seriesTargetFolder,
            settings.animeTargetFolder,
        ).map { File(it).name }.filter { it.isNotEmpty() }.toSet()
        for (child in children) {
            val attrs = attributesOrNull(child) ?: continue
            if (!attrs.isDirectory) continue
            if (protectedNames.any { it.equals(child.name, ignoreCase = IS_WINDOWS) }) continue
            val created = attrs.creationTime()?.toInstant()
            // A folder created less than 60 seconds ago is left for a later sweep, so a
            // just-created folder is not removed before files arrive in it.
            if (created != null && (now.toEpochMilli() - created.toEpochMilli()) < 60_000L) continue
            // directoryTreeIsEmpty ignores system leftovers and empty nested folders, so a tree
            // holding only "Thumbs.db" and an empty "Sample" folder is swept.
            if (!isDirectoryTreeEmpty(child)) continue
            // The folder is about to leave the disk. Drop any watcher
            // handle on it or on anything beneath it before it goes.
            releaseWatchers(child)
            try {
                trasher.trashItem(child)
                AppLogger.info("Swept stale empty folder to Trash: ${child.name}")
            } catch (cause: Exception) {
                AppLogger.error("Failed to sweep empty folder ${child.name}: ${desc(cause)}")
            }
        }
    }

    // -------------------------------------------------------------------------
    // Filesystem helpers.
    // -------------------------------------------------------------------------

    private fun isDirectoryTreeEmpty(directory: File): Boolean = directoryTreeIsEmpty(directory)

    /**
     * Null when the path is not a directory or can't be read. Every caller treats null as nothing
     * to do.
     */
    private fun listVisible(directory: File): List<File>? = directory.listFiles()
        ?.filter { !isHidden(it) }

    /** Raw listing with the skip set removed. See [listKeptEntries]. */
    private fun listKept(directory: File): List<File>? = listKeptEntries(directory)

    // Dot-files and files the OS reports as hidden count as hidden.
    private fun isHidden(file: File): Boolean {
        // The name check comes first and needs no filesystem call. An exception from
        // Files.isHidden counts as visible.
        if (file.name.startsWith(".")) return true
        return runCatching { Files.isHidden(file.toPath()) }.getOrDefault(false)
    }

    /**
     * Null for entries that vanished or can't be read. Callers compare with true, so null counts
     * as neither file nor directory.
     */
    private fun attributesOrNull(file: File): BasicFileAttributes? = runCatching {
        Files.readAttributes(
            file.toPath(),
            BasicFileAttributes::class.java,
            LinkOption.NOFOLLOW_LINKS,
        )
    }.getOrNull()

    private fun isDirectory(file: File): Boolean =
        attributesOrNull(file)?.isDirectory == true

    /**
     * Null when the file is gone. scanDirectory's "== true" test then keeps that entry.
     */
    private fun modificationDate(file: File): Instant? = runCatching {
        Files.getLastModifiedTime(file.toPath()).toInstant()
    }.getOrNull()

    /**
     * Path.startsWith compares whole name elements. Worked example: "/w/a" is under "/w", but
     * "/w2" is not, and "/w" is not under itself.
     */
    private fun isStrictDescendant(child: File, root: File): Boolean {
        val childPath = child.absoluteFile.normalize().toPath()
        val rootPath = root.absoluteFile.normalize().toPath()
        return childPath != rootPath && childPath.startsWith(rootPath)
    }

    /**
     * Close errors are ignored, so tearing down the remaining sources always goes on.
     */
    private fun closeQuietly(source: AutoCloseable) {
        try {
            source.close()
        } catch (_: Exception) {
        }
    }

    /**
     * The false result stops the walk at every level above. Worked example: a root with 250 nested
     * folders yields the first 200 found, because the cap is checked right after each add. An
     * unlistable folder returns true so its siblings are still visited.
     */
    private fun enumerateSubdirs(dir: File, acc: LinkedHashSet<File>): Boolean {
        // Stops once the per-root cap is reached; the partial set is still used.
        val contents = listVisible(dir) ?: return true
        for (item in contents) {
            if (!isDirectory(item)) continue
            acc.add(item.absoluteFile.normalize())
            if (acc.size >= MAX_SUBDIR_WATCHERS_PER_ROOT) return false
            if (!enumerateSubdirs(item, acc)) return false
        }
        return true
    }

    // -------------------------------------------------------------------------
    // Internal data
    // -------------------------------------------------------------------------

    private data class SkippedFile(val url: File, val reason: String)

    companion object {
        /** File name of the persisted watcher state cache. */
        const val WATCHER_CACHE_FILE: String = "watcherStateCache.json"

        /**
         * [KeyValueStore] key for the no-folder notification stamp (epoch
         * seconds as a string).
         */
        const val NO_FOLDER_NOTIFIED_AT_KEY: String = "watcherNoFolderNotifiedAt"

        /**
         * Two minutes between fallback scans. The start-up log divides by 1000 and shows "120s".
         */
        private const val PERIODIC_SCAN_INTERVAL_MILLIS: Long = 120_000L
        /**
         * The longest a burst of events can postpone a root's scan, measured from its first event.
         */
        private const val MAX_DEBOUNCE_WINDOW_NANOS: Long = 10_000_000_000L // 10s
        /**
         * The quiet time after the last event before the delayed scan runs.
         */
        private const val EVENT_DEBOUNCE_MILLIS: Long = 1_500L
        /**
         * Debounce on settings revisions before they are compared and applied.
         */
        private const val SETTINGS_DEBOUNCE_MILLIS: Long = 200L

        /**
         * Base and ceiling of the retry cooldown, in seconds, used by startRetryCooldown.
         */
        private const val RETRY_BASE_SECONDS: Double = 30.0
        private const val RETRY_MAX_SECONDS: Double = 300.0

        /**
         * Cap shared by notifiedDownloads, handledRARReleases and permanentlyRejectedFiles through
         * addEvictingOldest. The cooldown and count maps have no cap.
         */
        private const val MAX_PERSISTENT_CACHE_ENTRIES: Int = 5_000
        /**
         * Compared with the number of files one scan saw, not with the total size of the map.
         */
        private const val MAX_STABILITY_CACHE_ENTRIES: Int = 5_000
        private const val SECONDS_PER_DAY: Long = 86_400L

        /**
         * Quiet time after the last mutation before the cache is written.
         */
        private const val WATCHER_CACHE_SAVE_DELAY_MILLIS: Long = 5_000L

        // 12 hours.
        private const val NO_FOLDER_NOTIFY_INTERVAL_SECONDS: Double = 43_200.0

        /**
         * Cap on subfolders collected per root by enumerateSubdirs, and so on subfolder
         * subscriptions per root.
         */
        const val MAX_SUBDIR_WATCHERS_PER_ROOT: Int = 200

        /**
         * Also decides which temp downloads count in checkForNewDownloads and whether cleanupKeeps
         * keeps a subtitle.
         */
        val VIDEO_EXTENSIONS: Set<String> = setOf(
            "mkv", "mp4", "avi", "mov", "wmv", "flv", "webm", "mpg", "mpeg",
        )

        /** Subtitle extensions kept next to a video file during cleanup. */
        val SUBTITLE_EXTENSIONS: Set<String> = setOf(
            "srt", "sub", "idx", "smi", "ass", "ssa", "vtt",
        )

        /** Temp extensions of downloads still in progress. */
        private val INCOMPLETE_TEMP_EXTENSIONS: Set<String> = setOf(
            "!qb", // qBittorrent
            "part", // generic
            "az!",
            "!ut", // uTorrent
        )

        /**
         * Anchored at both ends, so "r00" to "r99" match, but "r100" and "rar" don't.
         * isRARExtension checks "rar" on its own.
         */
        private val RAR_SPLIT_PATTERN = Regex("^r\\d{2}$")

        /**
         * Used only for the protected-name comparison in sweepEmptySubfolders.
         */
        private val IS_WINDOWS: Boolean =
            System.getProperty("os.name", "").startsWith("Windows", ignoreCase = true)

        /**
         * True when [file] is a subtitle and [contents] holds a video file,
         * so cleanup keeps it.
         */
        fun cleanupKeeps(file: File, contents: List<File>): Boolean {
            // Worked example: "Movie.srt" in a listing containing "Movie.mkv" is kept. "notes.txt"
            // returns false at once, whatever the listing holds.
            if (!SUBTITLE_EXTENSIONS.contains(pathExtension(file.name).lowercase())) return false
            return contents.any { VIDEO_EXTENSIONS.contains(pathExtension(it.name).lowercase()) }
        }

        /** Lowercases and turns dots, dashes and underscores into spaces. */
        internal fun normalizeReleaseName(name: String): String =
            name.lowercase()
                .replace(".", " ")
                .replace("-", " ")
                .replace("_", " ")
                .trim(' ', '\t')

        /**
         * Everything after the last dot in the name; empty for a dotless
         * name, a leading-dot name, or a name ending in a dot.
         */
        internal fun pathExtension(name: String): String {
            // Worked example: "Movie.Part.MKV" gives "MKV", keeping its case. Callers lowercase
            // the result themselves.
            val dot = name.lastIndexOf('.')
            return if (dot <= 0 || dot == name.length - 1) "" else name.substring(dot + 1)
        }

        /** The name with its last dotted component removed. */
        internal fun deletingPathExtension(name: String): String =
            if (pathExtension(name).isEmpty()) name else name.substring(0, name.lastIndexOf('.'))

        /**
         * Falls back to toString when the message is null, so log lines always carry some text.
         */
        internal fun desc(error: Throwable): String = error.message ?: error.toString()

        private fun JSONObject.loadWatcherCacheStrings(key: String): MutableSet<String> {
            // getJSONArray throws when the key is missing or is not an array, which sends
            // loadWatcherCache into its catch, and nothing is loaded.
            val array = getJSONArray(key)
            val out = mutableSetOf<String>()
            for (i in 0 until array.length()) out.add(array.getString(i))
            return out
        }
    }
}

/**
 * Adds [value] to this set. If the set has reached [cap] and doesn't hold [value] yet, the first tenth (at least one)
 * of its entries in iteration order is removed first.
 */
fun <T> MutableSet<T>.addEvictingOldest(value: T, cap: Int) {
    // A value already present never causes eviction. Worked example: adding a new key to a
    // 5,000-entry set with cap 5,000 removes 500 and ends at 4,501. With a cap under 10, one entry
    // is removed.
    if (size >= cap && value !in this) {
        val iterator = iterator()
        repeat(maxOf(1, cap / 10)) {
            if (iterator.hasNext()) {
                iterator.next()
                iterator.remove()
            }
        }
    }
    // Adding a value that is already present leaves the set unchanged.
    add(value)
}

/** Windows / macOS metadata files that don't count when checking whether a directory tree is empty. */
private val SYSTEM_LEFTOVER_NAMES = setOf("thumbs.db", "desktop.ini", ".ds_store")

/** The entries of [directory] except [SYSTEM_LEFTOVER_NAMES] (case-insensitive), or null if it can't be listed. */
fun listKeptEntries(directory: File): List<File>? =
    directory.listFiles()?.filterNot { it.name.lowercase() in SYSTEM_LEFTOVER_NAMES }

/**
 * True when no regular file other than [SYSTEM_LEFTOVER_NAMES] lies anywhere beneath [directory]. Links are not
 * followed, entries whose attributes can't be read are ignored, and a directory that can't be listed counts as
 * non-empty.
 */
fun directoryTreeIsEmpty(directory: File): Boolean {
    // The root directory needs no attribute read. Only its listing decides whether it counts as
    // non-empty.
    val entries = listKeptEntries(directory) ?: return false
    return entries.all { entry ->
        val attributes = runCatching {
            Files.readAttributes(entry.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        }.getOrNull()
        // Worked example: a tree holding "desktop.ini" and an empty "Extras" folder is empty.
        // Adding "a.nfo" anywhere inside makes it non-empty.
        attributes?.isRegularFile != true && (attributes?.isDirectory != true || directoryTreeIsEmpty(entry))
    }
}

/** State key for [file]: its absolute path, lexically normalized without touching the file system. */
fun watcherStateKey(file: File): String =
    file.absoluteFile.normalize().path
