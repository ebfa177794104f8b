package ai.zallavel.core.settings

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.secure.ApiKeyStore
import ai.zallavel.core.startup.LoginItem
import java.io.File
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Prompt text for the watch-folder picker. */
const val WATCH_FOLDER_PROMPT = "Select folder(s) to watch for new media"

/**
 * Additively merge user-chosen watch folders into the saved list, matching
 * duplicates by normalized absolute path so the same folder under a
 * different trailing-slash spelling is not stored twice. Empty paths are skipped.
 */
fun mergeWatchFolders(saved: List<String>, chosen: List<String>): List<String> {
    val result = saved.toMutableList()
    val seen = saved.mapTo(HashSet()) { it.watchFolderKey() }
    for (path in chosen) {
        // add returns false for a key already seen, which also drops duplicates within the chosen
        // list itself.
        if (path.isNotEmpty() && seen.add(path.watchFolderKey())) result.add(path)
    }
    return result
}

/**
 * The key is only for comparison; the path as the user chose it is what gets stored. Trimming the
 * separator makes "/media/" and "/media" equal.
 */
private fun String.watchFolderKey(): String =
    File(this).absoluteFile.normalize().path.trimEnd(File.separatorChar)

/**
 * The user's app-wide settings, on top of the platform's key-value store.
 *
 * Every write goes through [commit], which bumps [revision] so observers can refresh.
 * Direct writes to the underlying store that skip the `set…` functions bypass [revision].
 *
 * All settings delegate to the store (fresh read per access).
 */
class SettingsStore(
    private val store: KeyValueStore,
    val apiKeys: ApiKeyStore,
    private val loginItem: LoginItem,
    /**
     * The notification surface owned by the desktop shell. Settings only needs it
     * to warn the user when Automatic mode is switched back to Manual.
     */
    private val notifier: Notifier,
    /** Seconds since the Unix epoch; tests can pin it. */
    private val nowSeconds: () -> Double = { System.currentTimeMillis() / 1000.0 },
) {
    // The revision starts at 0 for each instance and counts commits, not distinct changes.
    private val revisionFlow = MutableStateFlow(0L)
    val revision: StateFlow<Long> = revisionFlow.asStateFlow()

    /**
     * The shell-owned folder picker. Null until the shell installs one; picking a folder
     * then yields nothing.
     */
    @Volatile
    var folderPicker: FolderPicker? = null

    // ── Automation / watcher ────────────────────
    var autoApplyRenames by bool("autoApplyRenames", false)
    var enableAnimeAirGapLogic by bool("enableAnimeAirGapLogic", true)
    var airGapRemapToTMDB by bool("airGapRemapToTMDB", true)
    /** Search for missing episodes. Default on. */
    var missingEpisodeSearchEnabled by bool("missingEpisodeSearchEnabled", true)
    var autoDownloadSubtitles by bool("autoDownloadSubtitles", false)
    var subtitleLanguage by string("subtitleLanguage", "en")
    var preferredAudioLanguage by string("preferredAudioLanguage", "en")
    // Let anime keep its original-language audio. Default on.
    var animeAllowOriginalLanguage by bool("animeAllowOriginalLanguage", true)
    // Let foreign shows keep their original-language audio. Default on.
    var allowOriginalLanguageForForeignShows by bool("allowOriginalLanguageForForeignShows", true)
    // Default off.
    var foreignLanguageSubtitleFallback by bool("foreignLanguageSubtitleFallback", false)

    // ── Display ─────────────────────
    var appDisplayMode: AppDisplayMode
        get() =
            AppDisplayMode.of(getString("appDisplayMode")) ?: AppDisplayMode.STANDARD
        set(v) {
            putString("appDisplayMode", v.raw)
        }

    var appTheme: AppTheme
        get() = AppTheme.of(getString("appTheme")) ?: AppTheme.PURPLE
        set(v) {
            putString("appTheme", v.raw)
        }

    var colorSchemePreference: ColorSchemePreference
        get() =
            ColorSchemePreference.of(getString("colorSchemePreference")) ?: ColorSchemePreference.SYSTEM
        set(v) {
            putString("colorSchemePreference", v.raw)
        }

    var showLabelsInToolbar by bool("showLabelsInToolbar", true)

    // ── Launch at login ────────────────────
    var launchAtLogin: Boolean by
        bool("launchAtLogin", false) { enabled ->
            toggleLaunchAtLogin(enabled)
        }

    /** Whether the user's startup programs have been arranged once. */
    var startupProgramsArranged by bool("startupProgramsArranged", false)

    // Whether the folder watcher runs. Default off.
    var isWatcherEnabled by bool("isWatcherEnabled", false)

    /** The watched folders, in the order they were added. */
    var watcherFolders: List<String>
        get() = stringList("watcherFolderBookmarks")
        set(v) {
            // The list is written first, so the sync and the check below read the new folders.
            putJson("watcherFolderBookmarks", JSONArray(v))
            // Keep "where finished media lands" valid as watch folders are added/removed.
            syncPreferredDownloadFolderPath(v)
            // An emptied folder set leaves Automatic mode without a watch folder.
            enforceAutomaticNeedsWatchFolder()
        }

    // The watch folder finished media lands in; empty when none is picked.
    var preferredDownloadFolderPath: String by string("preferredDownloadFolderPath", "")

    val hasSavedWatchFolder: Boolean get() = watcherFolders.isNotEmpty()

    /** The folder finished media lands in: the pick if still watched, else the first. */
    val preferredDownloadFolder: String?
        get() {
            val folders = watcherFolders
            val preferred = preferredDownloadFolderPath
            // A saved pick that is no longer in the watch list is ignored, and the first folder is
            // used instead.
            if (preferred.isNotEmpty()) folders.firstOrNull { it == preferred }?.let { return it }
            return folders.firstOrNull()
        }

    /** Keep the completed-download destination pointed at a folder that still exists in the watch list. */
    private fun syncPreferredDownloadFolderPath(folders: List<String>) {
        // For example, with folders [A, B]: no pick yields A, and a pick of C (no longer watched)
        // falls back to A. An empty folder list yields "".
        val preferred = preferredDownloadFolderPath
        if (preferred.isEmpty()) {
            folders.firstOrNull()?.let { preferredDownloadFolderPath = it }
        } else if (preferred !in folders) {
            preferredDownloadFolderPath = folders.firstOrNull().orEmpty()
        }
    }

    /**
     * The single rule for turning Automatic mode on or off.
     *
     * Turning it ON with no watch folder saved asks once for one. Turning it OFF just
     * switches off and never asks. Returns whether Automatic mode ends up enabled.
     */
    fun setAutomaticMode(on: Boolean): Boolean {
        // The checks short-circuit, so the picker opens only when turning on with no saved folder.
        // A cancelled or empty pick leaves Automatic mode off, and that state is persisted
        // explicitly.
        if (on && !hasSavedWatchFolder && !selectAndStoreWatcherDirectory()) {
            autoApplyRenames = false
            return false
        }
        autoApplyRenames = on
        // Automatic mode needs the watcher running to deliver the files it processes.
        if (on) isWatcherEnabled = true
        return on
    }

    /**
     * Opens the folder picker (via [folderPicker]) and appends any chosen folders
     * to the set. Returns true only when the set actually grew.
     */
    fun selectAndStoreWatcherDirectory(picker: FolderPicker? = folderPicker): Boolean {
        // With no picker installed, the pick is empty and the call returns false without changing
        // the folders.
        val picked = picker?.chooseFolders("Select folder(s) to watch for new media") ?: emptyList()
        return storeWatcherDirectories(picked)
    }

    /** Merges already-chosen folders into the set. Returns true only when the set grew. */
    fun storeWatcherDirectories(paths: List<String>): Boolean {
        val current = watcherFolders
        val merged = mergeWatchFolders(current, paths)
        // Growth is judged by size alone. Picks that merge to the same count write nothing.
        if (merged.size == current.size) {
            // Nothing new: with no folder saved at all, the watcher stays off.
            if (current.isEmpty()) isWatcherEnabled = false
            return false
        }
        // This setter also re-syncs the preferred download folder and re-checks Automatic mode, so
        // both follow the new list.
        watcherFolders = merged
        isWatcherEnabled = true
        return true
    }

    /**
     * Switches Automatic mode back to Manual when no watch folder is saved, and tells
     * the user why.
     */
    fun enforceAutomaticNeedsWatchFolder() {
        // This is a no-op unless Automatic mode is on with no folder, which is why it can run on
        // every launch and after every folder change.
        if (autoApplyRenames && !hasSavedWatchFolder) {
            autoApplyRenames = false
            AppLogger.warning(
                "Automatic mode needs a watch folder and none is saved: switched to Manual mode.",
            )
            notifier.post(
                "automatic-needs-watch-folder",
                "Switched to Manual Mode",
                "Automatic mode needs a watch folder, and none is set. Choose one in Settings to turn Automatic mode back on.",
                true,
            )
        }
    }

    // ── Naming templates ───────────────────────────────
    var movieFilenameTemplate by string("movieFilenameTemplate", DEFAULT_MOVIE_TEMPLATE)
    var seriesFilenameTemplate by string("seriesFilenameTemplate", DEFAULT_SERIES_TEMPLATE)
    var animeFilenameTemplate by string("animeFilenameTemplate", DEFAULT_ANIME_TEMPLATE)
    var customFilenameTokens: List<CustomFilenameToken>
        get() = objects("customFilenameTokens", CustomFilenameToken::fromJson) ?: emptyList()
        set(v) {
            putObjects("customFilenameTokens", v.map { it.toJson() }, CustomFilenameToken::fromJson)
            notifySettingsChanged()
        }

    // ── Auto-move ──────────────────
    var autoMoveMovies by bool("autoMoveMovies", false)
    var autoMoveSeries by bool("autoMoveSeries", false)
    var autoMoveAnime by bool("autoMoveAnime", false)
    // Default Replace If Larger.
    var duplicateFileHandlingPolicy: DuplicateFileHandlingPolicy
        get() =
            DuplicateFileHandlingPolicy.of(getString("duplicateFileHandlingPolicy"))
                ?: DuplicateFileHandlingPolicy.REPLACE_IF_LARGER
        set(v) {
            putString("duplicateFileHandlingPolicy", v.raw)
        }

    // ── Subfolders ─────────────────────────
    var subfolderScanningEnabled by bool("subfolderScanningEnabled", true)
    var subfolderCleanupEnabled by bool("subfolderCleanupEnabled", true)
    var subfolderRemoveEmptyFolders by bool("subfolderRemoveEmptyFolders", true)
    var rarDetectionEnabled by bool("rarDetectionEnabled", true)

    // ── Match & filtering ────────────
    /** Skip-keyword filters; the built-in list when none is saved. */
    var skipKeywords: List<String>
        get() = stringListOrNull("skipKeywords") ?: DEFAULT_SKIP_KEYWORDS
        set(v) {
            putJson("skipKeywords", JSONArray(v))
        }

    /** Whether the skip-keyword filter is on at all. Default on. */
    var skipKeywordsEnabled by bool("skipKeywordsEnabled", true)

    // Compiled keyword matchers, keyed by the pattern that produced each, so an edited
    // keyword simply compiles a new entry and nothing has to clear this.
    private val keywordRegexCache = HashMap<String, Regex>()

    fun matchedSkipKeyword(fileName: String): String? {
        if (!skipKeywordsEnabled) return null
        val fullName = File(fileName).name
        // Strip the extension, but keep a leading-dot name whole.
        val base = fullName.lastIndexOf('.').takeIf { it > 0 }?.let { fullName.substring(0, it) } ?: fullName
        val name = base.lowercase()

        // The first matching keyword in list order is the one returned, so the list order decides
        // which keyword is reported.
        return skipKeywords.firstOrNull { kw ->
            val pattern = "\\b" + Regex.escape(kw.lowercase()) + "\\d*\\b"
            // The cache is shared across callers, so access is serialized. Only the cheap lookup
            // or compile happens inside the lock; the match itself runs outside it.
            val matcher = synchronized(keywordRegexCache) {
                keywordRegexCache.getOrPut(pattern) { Regex(pattern) }
            }
            matcher.containsMatchIn(name)
        }
    }

    // ── Duration, cleanup & cleanup-extension defaults ─────
    var minimumMediaDurationMinutes by intSetting("minimumMediaDurationMinutes", 15)
    var minimumMediaDurationEnabled by bool("minimumMediaDurationEnabled", true)

    var trashShortDurationFiles by bool("trashShortDurationFiles", false)

    /** Delete old files after [deleteOldFilesDays] days. Default off. */
    var deleteOldFilesEnabled by bool("deleteOldFilesEnabled", false)
    var deleteOldFilesDays by intSetting("deleteOldFilesDays", 30)

    /** Per-extension enabled states (extension → on/off). */
    var cleanupExtensionStates: Map<String, Boolean>
        get() {
            val o = json("cleanupExtensionStates") ?: return emptyMap()
            return o.keySet().associateWith { o.getBoolean(it) }
        }
        set(v) {
            putJson("cleanupExtensionStates", JSONObject(v))
        }

    /** User-added extensions (always active). */
    var customCleanupExtensions: List<String>
        get() = stringList("customCleanupExtensions")
        set(v) {
            putJson("customCleanupExtensions", JSONArray(v))
        }

    /** The effective extension set: enabled presets + custom. */
    val activeCleanupExtensions: Set<String>
        get() {
            val states = cleanupExtensionStates
            val presets =
                DEFAULT_CLEANUP_EXTENSIONS.filter { states[it] ?: true }.toSet()
            return presets + customCleanupExtensions.map { it.lowercase() }
        }

    var createSeriesSubfolderForTV by bool("createSeriesSubfolderForTV", true)
    var createSeasonSubfolderForTV by bool("createSeasonSubfolderForTV", false)
    var createSeriesSubfolderForAnime by bool("createSeriesSubfolderForAnime", true)
    var createSeasonSubfolderForAnime by bool("createSeasonSubfolderForAnime", false)

    // ── Destinations + additional library folders ────────────────────────────
    var moviesTargetFolder by nullableString("moviesTargetBookmark")
    var seriesTargetFolder by nullableString("seriesTargetBookmark")
    var animeTargetFolder by nullableString("animeTargetBookmark")
    var newMovieRuleTargetFolder by nullableString("newMovieRuleTargetBookmark")
    var grantedFolders: List<String>
        get() = stringList("grantedFolderBookmarks")
        set(v) {
            putJson("grantedFolderBookmarks", JSONArray(v))
        }

    /** The routed destination folder for a media type, or null if unset. */
    fun destinationFolder(mediaType: MediaType): String? = when (mediaType) {
        MediaType.MOVIE -> moviesTargetFolder
        MediaType.SERIES -> seriesTargetFolder
        MediaType.ANIME -> animeTargetFolder
    }

    // ── Automatic new-movie rule + genre rules ──
    var enableNewMovieRule by bool("enableNewMovieRule", false)
    var recentMovieYears by intSetting("recentMovieYears", 1)
    var enableGenreSortRules by bool("enableGenreSortRules", true)
    var genreSortRules: List<GenreSortRule>
        get() = objects("genreSortRules", GenreSortRule::fromJson) ?: emptyList()
        set(v) {
            putObjects("genreSortRules", v.map { it.toJson() }, GenreSortRule::fromJson)
            notifySettingsChanged()
        }

    // ── Movie category rules ──────────────────
    // Off by default; the launch migrations seed a Christmas preset when no rules are saved.
    var enableMovieCategoryRules by bool("enableMovieCategoryRules", false)

    var movieCategoryRules: List<MovieCategoryRule>
        get() = objects("movieCategoryRules", MovieCategoryRule::fromJson) ?: emptyList()
        set(v) {
            putObjects("movieCategoryRules", v.map { it.toJson() }, MovieCategoryRule::fromJson)
            notifySettingsChanged()
        }

    var enableMovieRatingRules by bool("enableMovieRatingRules", false)

    var movieRatingRules: List<MovieRatingRule>
        get() = objects("movieRatingRules", MovieRatingRule::fromJson) ?: emptyList()
        set(v) {
            putObjects("movieRatingRules", v.map { it.toJson() }, MovieRatingRule::fromJson)
            notifySettingsChanged()
        }

    var movieSortPriority: List<MovieSortFeature>
        get() {
            // A saved order counts only as a whole: every entry must be a known feature and
            // together they must cover all features; otherwise the default order is used.
            val saved = stringListOrNull("movieSortPriority")?.map(MovieSortFeature::of)
            // Any unknown name, or a set of features that does not cover every feature, discards
            // the whole saved order.
            if (saved == null || saved.any { it == null } ||
                saved.toSet() != MovieSortFeature.entries.toSet()
            ) {
                return MovieSortFeature.defaultOrder
            }
            return saved.filterNotNull()
        }
        set(v) {
            putJson("movieSortPriority", JSONArray(v.map { it.raw }))
        }

    // ── Notifications + Radarr/Sonarr preset defaults ──────────────────
    /** Whether any of ZallaVel's notifications may be shown at all. Default on. */
    var notificationsEnabled by bool("notificationsEnabled", true)

    // Per-category notification gates. Defaults on.
    var notifyOnSuccess by bool("notifyOnSuccess", true)
    var notifyOnFailure by bool("notifyOnFailure", true)
    var notifyOnAutoProcessing by bool("notifyOnAutoProcessing", true)
    var notifyOnTransferStarted by bool("notifyOnTransferStarted", true)
    var notifyOnHouseholdMemberItems by bool("notifyOnHouseholdMemberItems", true)

    /**
     * Whether the daily highlight fires. Default off; restoring defaults turns it on
     * when Plex is connected.
     */
    var dailyHighlightEnabled by bool("dailyHighlightEnabled", false)

    /** Set when the user turns the daily highlight off themselves. */
    var dailyHighlightUserOptedOut by bool("dailyHighlightUserOptedOut", false)

    /** The time of day the daily highlight fires, as hour and minute. Default 18:00. */
    var dailyHighlightHour by intSetting("dailyHighlightHour", 18)
    var dailyHighlightMinute by intSetting("dailyHighlightMinute", 0)

    var radarrAutoSearch by bool("radarrAutoSearch", false)
    var radarrMonitorNew by bool("radarrMonitorNew", false)
    // TRaSH Guides imports (CF, QS, QP). Default off.
    var radarrImportTrashCF by bool("radarrImportTrashCF", false)
    var radarrImportTrashQS by bool("radarrImportTrashQS", false)
    var radarrImportTrashQP by bool("radarrImportTrashQP", false)
    var sonarrAutoSearch by bool("sonarrAutoSearch", false)
    var sonarrMonitorNew by bool("sonarrMonitorNew", false)
    var sonarrImportTrashCF by bool("sonarrImportTrashCF", false)
    var sonarrImportTrashQS by bool("sonarrImportTrashQS", false)
    var sonarrImportTrashQP by bool("sonarrImportTrashQP", false)

    // ── Demo mode ────────────────────────────────
    // The `mac_` prefix is part of these stored key names.
    var isDemoMode by bool("mac_isDemoMode", false)

    /** Guards the one-time automatic switch described in [checkDemoModeAutoDisable]. */
    var hasDemoModeAutoDisabled by bool("mac_hasDemoModeAutoDisabled", false)
    // This is kept as a decimal string, and 0.0 is the default. Because of that, "never enabled"
    // cannot be told apart from an explicit stamp of 0.
    private val demoModeFirstEnabledAtInterval by
        doubleSetting("mac_demoModeFirstEnabledAt", 0.0)

    /** Wall-clock second at which demo mode was first enabled, or null if it never has been. */
    val demoModeFirstEnabledAt: Double?
        get() = demoModeFirstEnabledAtInterval.takeIf { it > 0 }

    /**
     * Why demo mode should switch itself off, or null to leave it on.
     *
     * Two causes:
     *  1. 24 hours or more since demo mode was first enabled.
     *  2. Real setup activity was observed ([DemoUseFacts]).
     *
     * The caller gathers the facts; this only decides.
     */
    fun demoModeAutoDisableReason(facts: DemoUseFacts): String? {
        val firstEnabled = demoModeFirstEnabledAt
        // The age is measured against the injected clock. 86,400 seconds is 24 × 3,600. A
        // first-enabled stamp of 0 or below reads as null, so the age rule never applies then.
        if (firstEnabled != null && nowSeconds() - firstEnabled >= DEMO_LIFETIME_SECONDS) {
            return "24 hours since it was first enabled"
        }
        // Only the first true fact is reported, in this order: Radarr, Sonarr, Prowlarr, then
        // renames.
        return when {
            facts.realRadarrConnected -> "a real Radarr is connected"
            facts.realSonarrConnected -> "a real Sonarr is connected"
            facts.realProwlarrConnected -> "a real Prowlarr is connected"
            facts.realFilesRenamed > 0 -> "a real rename was recorded"
            else -> null
        }
    }

    /**
     * Switches demo mode off once when [demoModeAutoDisableReason] gives a reason, then
     * clears the data it produced via [clearDemoData]. Returns whether demo mode was
     * switched off.
     */
    fun checkDemoModeAutoDisable(
        facts: DemoUseFacts,
        clearDemoData: () -> Unit = {},
    ): Boolean {
        // The auto-disable fires at most once per store. After hasDemoModeAutoDisabled is set,
        // demo mode switched back on by the user stays on.
        if (!isDemoMode || hasDemoModeAutoDisabled) return false
        val reason = demoModeAutoDisableReason(facts) ?: return false
        AppLogger.info("Demo mode switched off: $reason")
        // demo mode is turned off and the one-time flag is set before clearDemoData runs. If
        // clearing throws, both flags are already persisted and the switch will not repeat.
        isDemoMode = false
        hasDemoModeAutoDisabled = true
        clearDemoData()
        return true
    }

    // The user's saved conflict-handling answers.
    var conflictPreferences: ConflictPreferences
        get() {
            val saved = json("conflictPreferences")
            if (saved != null) {
                // A payload that cannot be read falls back to the defaults.
                runCatching { ConflictPreferences.fromJson(saved) }
                    .getOrNull()
                    ?.let { return it }
            }
            return ConflictPreferences()
        }
        set(v) {
            // The previous payload is handed in so fields this build doesn't know are kept.
            putJson("conflictPreferences", v.toJson(json("conflictPreferences")))
            notifySettingsChanged()
        }

    /** Library folders noted through [noteLibraryFolder], most recent first. */
    val knownLibraryFolders: List<String>
        get() = stringList("knownLibraryFolders")

    /**
     * Remembers a folder as somewhere media lives. Most recent first, capped at
     * [MAX_KNOWN_LIBRARY_FOLDERS]; the path is normalized, not resolved.
     */
    fun noteLibraryFolder(folder: File) {
        val key = folder.normalize().path
        // An empty path or the bare filesystem root is never remembered.
        if (key.isEmpty() || key == File.separator) return

        val current = knownLibraryFolders
        // When the folder is already the most recent entry, the write is skipped. That avoids a
        // commit and a revision bump on repeated notes.
        if (current.firstOrNull() == key) return

        putJson(
            "knownLibraryFolders",
            JSONArray(
                (listOf(key) + current.filterNot { it == key })
                    .take(MAX_KNOWN_LIBRARY_FOLDERS),
            ),
        )
    }

    // ── Plex destinations + media-server targets ─────────────────────────────
    var plexDestinationMappings: List<PlexDestinationMapping>
        get() = objects("plexDestinationMappings", PlexDestinationMapping::fromJson) ?: emptyList()
        set(v) {
            putJson("plexDestinationMappings", JSONArray(v.map(PlexDestinationMapping::toJson)))
        }
    var usePlexNaming by bool("usePlexNaming", true)
    var autoScanAfterMove by bool("autoScanAfterMove", true)
    var radarrConnectionJson by nullableString("radarrConnection")
    var sonarrConnectionJson by nullableString("sonarrConnection")
    var prowlarrConnectionJson by nullableString("prowlarrConnection")
    var mdblistConnectionJson by nullableString("mdblistConnection")
    var autoSendToMediaServers by bool("autoSendToMediaServers", false)
    var shareServerImportsWithHousehold by bool("shareServerImportsWithHousehold", false)

    // Availability fallback. Default on; each change is mirrored into the saved connection.
    var radarrAvailabilityFallbackEnabled by
        bool("radarrAvailabilityFallbackEnabled", true) { mirrorIntoConnection("radarrConnection", "availabilityFallbackEnabled", it) }
    var sonarrAvailabilityFallbackEnabled by
        bool("sonarrAvailabilityFallbackEnabled", true) { mirrorIntoConnection("sonarrConnection", "availabilityFallbackEnabled", it) }

    // The fallback tiers. A JSON list on disk, mirrored onto each connection like the
    // boolean above.
    var radarrAvailabilityFallbackTiers: List<Int>
        get() = intListOrNull("radarrAvailabilityFallbackTiers") ?: DEFAULT_FALLBACK_TIERS
        set(v) {
            putJson("radarrAvailabilityFallbackTiers", JSONArray(v))
            mirrorIntoConnection("radarrConnection", "availabilityFallbackTiers", JSONArray(v))
        }
    var sonarrAvailabilityFallbackTiers: List<Int>
        get() = intListOrNull("sonarrAvailabilityFallbackTiers") ?: DEFAULT_FALLBACK_TIERS
        set(v) {
            putJson("sonarrAvailabilityFallbackTiers", JSONArray(v))
            mirrorIntoConnection("sonarrConnection", "availabilityFallbackTiers", JSONArray(v))
        }

    /**
     * Writes [field] into the connection JSON object stored under [key]. Does nothing when
     * no connection is saved or it cannot be parsed.
     */
    private fun mirrorIntoConnection(key: String, field: String, value: Any) {
        // No saved connection means nothing is mirrored. The separate setting still holds the
        // value.
        val raw = getString(key) ?: return
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return
        // An existing field of that name is replaced, and the rest of the connection object is
        // kept.
        putString(key, obj.put(field, value).toString())
    }

    var lastWatchlistSync by nullableDouble("lastWatchlistSync")

    // Wrapped is opt-in and defaults off.
    var wrappedEnabled by bool("wrappedEnabled", false)

    var plexFeatureEnabled by bool("plexFeatureEnabled", true)
    var iCloudSyncEnabled by bool("iCloudSyncEnabled", true)
    // Analytics defaults on.
    var analyticsEnabled by bool("ZallaVelAnalyticsEnabled", true)

    /** Sync items the user dismissed, stored sorted. */
    var dismissedSyncItemKeys: Set<String>
        get() = stringList("dismissedSyncItemKeys").toSet()
        set(v) {
            putJson("dismissedSyncItemKeys", JSONArray(v.sorted()))
        }

    fun dismissSyncItem(key: String) {
        // Adding a key that is already present still writes and bumps the revision.
        dismissedSyncItemKeys = dismissedSyncItemKeys + key
    }

    fun resetDismissedSyncItems() {
        dismissedSyncItemKeys = emptySet()
    }

    var hasCompletedOnboarding by bool("hasCompletedOnboarding", false)
    var prowlarrCardRevealed by bool("prowlarrCardRevealed", false)
    var localProwlarrSaved by bool("localProwlarrSaved", false)

    // ── Conflict-resolution preferences ───────────────────────────────────────
    /** Auto-resolve same-named conflicts without prompting. Default off. */
    var conflictAutoResolve by bool("conflictAutoResolve", false)

    /** Default strategy: auto-number the new file. */
    var conflictDefaultStrategy: ConflictResolutionStrategy
        get() =
            ConflictResolutionStrategy.of(getString("conflictDefaultStrategy"))
                ?: ConflictResolutionStrategy.AUTO_NUMBER
        set(v) {
            putString("conflictDefaultStrategy", v.raw)
        }

    /** Always keep original files when renaming/moving — default off. */
    var conflictKeepOriginals by bool("conflictKeepOriginals", false)

    /** Prefer higher-quality files during conflicts — default off. */
    var conflictPreferHighQuality by bool("conflictPreferHighQuality", false)

    /** Show conflict resolution in preview — default on. */
    var conflictShowInPreview by bool("conflictShowInPreview", true)

    /** Warn before renaming during conflicts — default on. */
    var conflictWarnBeforeRename by bool("conflictWarnBeforeRename", true)

    // ── User rematch memory ────────────────────────────────────────
    var userRematches: Map<String, UserRematchRecord>
        get() {
            val o = json("userRematches") ?: return emptyMap()
            return runCatching {
                // A single unreadable record discards the whole map on read.
                o.keySet().associateWith { UserRematchRecord.fromJson(o.getJSONObject(it)) }
            }.getOrElse { emptyMap() }
        }
        set(v) {
            val o = JSONObject()
            for ((k, record) in v) o.put(k, record.toJson())
            putJson("userRematches", o)
            notifySettingsChanged()
        }

    /** Remember (or replace) a user rematch keyed by normalized original title. */
    fun saveUserRematch(record: UserRematchRecord) {
        // The key is normalized, so "  The Office " and "the office" share one record and a new
        // save replaces the old one.
        userRematches = userRematches + (rematchKey(record.triggerTitle) to record)
    }

    /** The rematched TMDB id for a title, or null if none remembered. */
    fun getUserRematch(title: String): Int? = userRematches[rematchKey(title)]?.overrideMatch?.tmdbId

    fun clearUserRematches() {
        userRematches = emptyMap()
    }

    /** Key = lowercase + trimmed. */
    private fun rematchKey(title: String): String = title.lowercase().trim()

    // ── Simple global-state accessors ──────────────────────────────────────────
    /** Whether a usable TMDB API key is stored. Blank does not count. */
    fun hasValidKeys(): Boolean = !apiKeys.read("tmdbApiKey").isNullOrBlank()

    /**
     * Unix-seconds stamp written when the rule lists, custom tokens, rematches or
     * conflict preferences change.
     */
    val lastSettingsModified: Double?
        get() = getString("lastSettingsModified")?.toDoubleOrNull()

    private fun notifySettingsChanged() {
        // The stamp is written in its own commit, so each of these setters bumps the revision
        // twice.
        putString("lastSettingsModified", nowSeconds().toString())
    }

    // ── Launch migrations ─────────────
    /**
     * Runs every launch. The legacy migrations delete their source keys and the rest
     * converge, so a second run changes nothing.
     */
    fun runLaunchMigrations() {
        // Legacy "show in menu bar only" flag: on → menu-bar mode, off → the standard shell.
        getLongOrNull("showInMenuBarOnly")?.let { legacy ->
            appDisplayMode = if (legacy != 0L) AppDisplayMode.MENU_BAR else AppDisplayMode.STANDARD
            // The companion menu-bar icon key is retired in the same commit as the legacy flag.
            commit { it.remove("showInMenuBarOnly").remove("showMenuBarIcon") }
        }
        // Legacy disable flag for the anime air-gap logic: carry it over to the enable key,
        // then retire the old key.
        getLongOrNull("disableAnimeAirGapLogic")?.let { disable ->
            enableAnimeAirGapLogic = disable == 0L
            commit { it.remove("disableAnimeAirGapLogic") }
        }
        // Add the TMDB token to an already saved movie template, once.
        showTmdbIdInSavedMovieTemplate()
        // Merge baseline keywords into the saved filter list.
        mergeDefaultSkipKeywords()
        // Bring saved movie category rules up to the current preset keywords, or seed them.
        migrateMovieCategoryRules()
        // Automatic mode needs a watch folder; the same invariant the setter enforces.
        enforceAutomaticNeedsWatchFolder()
    }

    /**
     * Appends the `{TMDB ID}` token to a saved movie template ONCE, after which a flag
     * keeps it from being added again. An empty template becomes `{Title}` plus the token.
     */
    private fun showTmdbIdInSavedMovieTemplate() {
        // The flag is written even when no template is saved. A template saved later keeps exactly
        // what the user typed.
        if (getBool("movieTemplateShowsTmdbId", false)) return
        getString("movieFilenameTemplate")?.let { saved ->
            if (!saved.contains(TMDB_TOKEN)) {
                // Only spaces are trimmed. For example, " {Title} " becomes "{Title} {TMDB ID}".
                val trimmed = saved.trim(' ')
                val base = trimmed.ifEmpty { "{Title}" }
                putString("movieFilenameTemplate", "$base $TMDB_TOKEN")
            }
        }
        putBool("movieTemplateShowsTmdbId", true)
    }

    /**
     * Adds any missing built-in keyword to the user's saved list. Runs on
     * every launch and only writes when the list actually changed.
     */
    private fun mergeDefaultSkipKeywords() {
        val saved = stringListOrNull("skipKeywords") ?: return // never set yet: the default reads fine
        val merged = saved.toMutableList()

        for (keyword in DEFAULT_SKIP_KEYWORDS) {
            // The comparison ignores case, so a saved "Sample" already covers "sample". Missing
            // defaults are appended at the end.
            if (merged.none { it.lowercase() == keyword.lowercase() }) merged.add(keyword)
        }
        // Merging only appends, so a size change is proof the list changed. Equal sizes write
        // nothing.
        if (merged.size != saved.size) skipKeywords = merged
    }

    /**
     * Applies preset keyword updates to saved category rules when the stored preset
     * keyword version is behind, or seeds the Christmas preset when no rules are saved.
     */
    private fun migrateMovieCategoryRules() {
        val rules = movieCategoryRules

        val current = MovieCategoryType.currentPresetKeywordVersion

        if (has("movieCategoryRules")) {
            // A missing version counts as 0, so every preset keyword update is applied.
            val savedVersion = getLongOrNull("movieCategoryPresetKeywordVersion")?.toInt() ?: 0
            if (savedVersion < current) {
                movieCategoryRules = rules.map { it.applyingPresetKeywordUpdates(savedVersion) }
                // The version is written after the updated rules. If the rules write fails, the
                // version moves ahead anyway, because commit does not throw.
                putLong("movieCategoryPresetKeywordVersion", current.toLong())
            }
            return
        }

        // No rules exist -> seed Christmas.
        movieCategoryRules = listOf(MovieCategoryRule.preset(MovieCategoryType.CHRISTMAS))
        putLong("movieCategoryPresetKeywordVersion", current.toLong())
    }

    private fun toggleLaunchAtLogin(enabled: Boolean) {
        // Any failure of register or unregister is caught, so toggling the setting never throws.
        runCatching { if (enabled) loginItem.register() else loginItem.unregister() }
            .onSuccess { launchAtLoginProblemFlow.value = null }
            .onFailure { failure ->
                val action = if (enabled) "register" else "unregister"
                AppLogger.error("Failed to $action as login item: ${failure.message}")
                // Revert the persisted value so the UI toggle reflects reality, then
                // tell the user instead of leaving only a log line.
                putBool("launchAtLogin", !enabled)
                launchAtLoginProblemFlow.value =
                    if (enabled) {
                        "Windows did not add ZallaVel to your startup apps."
                    } else {
                        "Windows did not remove ZallaVel from your startup apps."
                    }
            }
    }

    /**
     * A message for the user when the system refused the last launch-at-login change;
     * null once a change goes through.
     */
    private val launchAtLoginProblemFlow = MutableStateFlow<String?>(null)
    val launchAtLoginProblem: StateFlow<String?> = launchAtLoginProblemFlow.asStateFlow()

    /**
     * Reconciles launch-at-login with the system:
     * - with no saved preference, adopts the platform default ([LoginItem.onByDefault]) when
     *   the app is not registered yet;
     * - otherwise stores what the system reports when it differs from the saved value.
     */
    fun reconcileLaunchAtLogin() {
        // This path runs only when the key was never stored, which means the first start. Setting
        // launchAtLogin then registers through the property callback.
        if (!has(LAUNCH_AT_LOGIN) && loginItem.onByDefault) {
            val notRegistered =
                runCatching { !loginItem.isRegistered() }.getOrDefault(false)
            if (notRegistered) {
                AppLogger.info("Launch at login: on by default at the first start")
                launchAtLogin = true
                return
            }
        }
        val stored = launchAtLogin
        // Where the system cannot be asked, the stored value is kept.
        val actual = runCatching { loginItem.reconcile(stored) }.getOrDefault(stored)

        if (actual != stored) {
            AppLogger.info("Launch at login: settings said $stored, the system says $actual")
            // The system's answer is stored directly, so the login item is not registered or
            // unregistered again.
            putBool(LAUNCH_AT_LOGIN, actual)
        }
    }

    // ── Restore all defaults ────────

    /**
     * Restores user-facing settings to their defaults: removes [RESTORED_KEYS] so their reads
     * fall back, writes the defaults for the rest, deletes the TMDB API key and resets
     * launch-at-login to the platform default.
     */
    fun restoreAllDefaults(plexConnected: Boolean) {
        // All keys are removed in a single commit, so observers get one revision for the whole
        // batch.
        commit { editor -> RESTORED_KEYS.forEach(editor::remove) }

        skipKeywords = DEFAULT_SKIP_KEYWORDS
        // movieCategoryRules is not in RESTORED_KEYS and is cleared through its setter. Stored
        // entries this version cannot parse are merged back and kept.
        movieCategoryRules = emptyList()
        movieSortPriority = MovieSortFeature.defaultOrder
        conflictPreferences = ConflictPreferences()

        // dailyHighlightEnabled is not removed; it is set here from the Plex state.
        dailyHighlightEnabled = plexConnected

        apiKeys.delete("tmdbApiKey")
        // This goes through the property, so the system login item is updated as well.
        launchAtLogin = loginItem.onByDefault
    }

    // ── Synced values ──────────────────────────

    /**
     * Reads a stored key as its synced value: booleans as booleans, ints as ints, strings as
     * strings. Null when the key was never stored; defaults are not reported.
     */
    fun syncedValue(key: String, kind: SyncedKind): Any? {
        // Unset keys report null rather than their defaults, so a default is never synced as a
        // value.
        if (!has(key)) return null
        return when (kind) {
            SyncedKind.BOOL -> getBool(key, false)
            SyncedKind.INT -> getLongOrNull(key)?.toInt()
            SyncedKind.STRING -> getString(key)
        }
    }

    /** Whether [key] has ever been stored, in any representation. */
    fun hasSyncedValue(key: String): Boolean = has(key)

    /**
     * Commits a batch of synced values in one transaction, removing the [cleared] keys first,
     * then mirrors the availability-fallback settings into the saved connections.
     *
     * Automatic mode arriving from another PC is skipped when this PC has no watch folder.
     */
    fun applySyncedValues(
        values: Map<String, Pair<SyncedKind, Any?>>,
        cleared: Collection<String> = emptyList(),
    ) {
        // Only an incoming true for autoApplyRenames is dropped. A false, or a true arriving while
        // a watch folder exists, passes through. Other keys are never filtered.
        val safe = values.filterNot { (key, entry) ->
            key == "autoApplyRenames" && entry.second == true && !hasSavedWatchFolder
        }

        if (safe.size != values.size) {
            AppLogger.info("Automatic mode from another PC not taken: this PC has no watch folder")
        }
        // With nothing to write or clear, the method returns early, so no commit happens and the
        // revision is not bumped.
        if (safe.isEmpty() && cleared.isEmpty()) return

        // Cleared keys are removed before the values are written. A key that is both cleared and
        // supplied therefore ends up with the supplied value.
        commit { editor ->
            cleared.forEach(editor::remove)
            safe.forEach { (key, entry) ->
                val (kind, value) = entry
                when (kind) {
                    // Booleans are stored as 1 or 0 longs, matching getBool. A value whose runtime
                    // type does not fit its kind is skipped silently.
                    SyncedKind.BOOL -> (value as? Boolean)?.let { editor.putLong(key, if (it) 1L else 0L) }
                    SyncedKind.INT -> (value as? Number)?.let { editor.putLong(key, it.toLong()) }
                    SyncedKind.STRING -> (value as? String)?.let { editor.putString(key, it) }
                }
            }
        }

        // The values were written behind their setters, so mirror them into the connections here.
        val touched = safe.keys + cleared
        if ("radarrAvailabilityFallbackEnabled" in touched) {
            mirrorIntoConnection(
                "radarrConnection",
                "availabilityFallbackEnabled",
                radarrAvailabilityFallbackEnabled,
            )
        }
        if ("sonarrAvailabilityFallbackEnabled" in touched) {
            mirrorIntoConnection(
                "sonarrConnection",
                "availabilityFallbackEnabled",
                sonarrAvailabilityFallbackEnabled,
            )
        }
        if ("radarrAvailabilityFallbackTiers" in touched) {
            mirrorIntoConnection(
                "radarrConnection",
                "availabilityFallbackTiers",
                JSONArray(radarrAvailabilityFallbackTiers),
            )
        }
        if ("sonarrAvailabilityFallbackTiers" in touched) {
            mirrorIntoConnection(
                "sonarrConnection",
                "availabilityFallbackTiers",
                JSONArray(sonarrAvailabilityFallbackTiers),
            )
        }
    }

    // ── Typed persistence primitives, so a typical member is `var x by bool(key, default)` ──────────

    private fun has(key: String): Boolean =
        store.getString(key, null) != null || getLongOrNull(key) != null || store.getStringSet(key, null) != null

    // A stored value equal to Long.MIN_VALUE is indistinguishable from "absent" here, because that
    // value is the sentinel for a missing key. Every boolean and int setting reads through this,
    // so it also decides whether a key counts as set.
    private fun getLongOrNull(key: String): Long? =
        store.getLong(key, Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }

    private fun getString(key: String): String? = store.getString(key, null)

    private fun getBool(
        key: String,
        default: Boolean,
    ): Boolean = getLongOrNull(key)?.let { it != 0L } ?: default

    /**
     * Persist a set of changes, THEN notify observers.
     * Every write path funnels through here.
     */
    private fun commit(block: (KeyValueStore.Editor) -> Unit) {
        val editor = store.edit()
        block(editor)
        // commit() — not apply() — so the write is synchronous before the change is published.
        val ok = editor.commit()
        if (!ok) AppLogger.error("Settings write failed")
        // The revision is bumped even when the write failed. Observers therefore refresh and
        // re-read, and they see whatever the store actually holds.
        revisionFlow.value += 1
    }

    private fun putString(
        key: String,
        value: String?,
    ) = commit { it.putString(key, value) }

    private fun putLong(
        key: String,
        value: Long,
    ) = commit { it.putLong(key, value) }

    private fun putBool(
        key: String,
        value: Boolean,
    ) = putLong(key, if (value) 1L else 0L)

    private fun putJson(
        key: String,
        value: Any,
    ) = putString(key, value.toString())

    // Text that is missing or not a JSON object gives null, never an exception.
    private fun json(key: String): JSONObject? = getString(key)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * List preferences holding records, read per element through [SettingsLists]:
     *
     *  - a record this version understands comes through as itself;
     *  - a record it does not understand is set aside, not dropped, and written back by
     *    [putObjects];
     *  - a missing or unreadable list yields `null`, so the caller supplies its own default.
     */
    private fun <T> objects(
        key: String,
        parse: (JSONObject) -> T?,
    ): List<T>? {
        val raw = getString(key) ?: return null
        val read = SettingsLists.read(raw, parse) ?: return null
        if (read.unreadable.isNotEmpty()) {
            // Logged once per key, not once per read.
            AppLogger.warningOnce(
                "settings-unreadable-$key",
                "Settings: ${read.unreadable.size} entr(ies) of $key are not understood by this " +
                    "version and are kept as they are",
            )
        }
        return read.values.filterNotNull()
    }

    /** The counterpart to [objects]: writes the new values merged with the unreadable entries already stored. */
    private fun <T> putObjects(
        key: String,
        values: List<JSONObject>,
        parse: (JSONObject) -> T?,
    ) = putJson(key, SettingsLists.merged(values, getString(key), parse))

    // If any element fails to read, the whole list is treated as unreadable (null), and the
    // caller's default applies.
    private fun stringListOrNull(key: String): List<String>? =
        getString(key)?.let { runCatching { JSONArray(it).let { a -> (0 until a.length()).map(a::getString) } }.getOrNull() }

    private fun stringList(key: String): List<String> = stringListOrNull(key).orEmpty()

    private fun intListOrNull(key: String): List<Int>? =
        getString(key)?.let {
            // Any element that is not an integer makes the whole tier list fall back to the
            // caller's default.
            runCatching { JSONArray(it).let { a -> (0 until a.length()).map(a::getInt) } }.getOrNull()
        }

    private fun bool(
        key: String,
        default: Boolean,
        onSet: ((Boolean) -> Unit)? = null,
    ): ReadWriteProperty<Any?, Boolean> =
        object : ReadWriteProperty<Any?, Boolean> {
            override fun getValue(
                thisRef: Any?,
                property: KProperty<*>,
            ) = getBool(key, default)

            override fun setValue(
                thisRef: Any?,
                property: KProperty<*>,
                value: Boolean,
            ) {
                putBool(key, value)
                // The value is persisted before the callback runs, so a callback such as
                // toggleLaunchAtLogin can overwrite it.
                onSet?.invoke(value)
            }
        }

    private fun intSetting(
        key: String,
        default: Int,
    ): ReadWriteProperty<Any?, Int> =
        object : ReadWriteProperty<Any?, Int> {
            override fun getValue(
                thisRef: Any?,
                property: KProperty<*>,
            ) = getLongOrNull(key)?.toInt() ?: default

            override fun setValue(
                thisRef: Any?,
                property: KProperty<*>,
                value: Int,
            ) = putLong(key, value.toLong())
        }

    private fun doubleSetting(
        key: String,
        default: Double,
    ): ReadWriteProperty<Any?, Double> =
        object : ReadWriteProperty<Any?, Double> {
            override fun getValue(
                thisRef: Any?,
                property: KProperty<*>,
            ) = getString(key)?.toDoubleOrNull() ?: default

            override fun setValue(
                thisRef: Any?,
                property: KProperty<*>,
                value: Double,
            ) = putString(key, value.toString())
        }

    private fun nullableDouble(key: String): ReadWriteProperty<Any?, Double?> =
        object : ReadWriteProperty<Any?, Double?> {
            override fun getValue(
                thisRef: Any?,
                property: KProperty<*>,
            ) = getString(key)?.toDoubleOrNull()

            override fun setValue(
                thisRef: Any?,
                property: KProperty<*>,
                value: Double?,
            ) = putString(key, value?.toString())
        }

    private fun string(
        key: String,
        default: String,
    ): ReadWriteProperty<Any?, String> =
        object : ReadWriteProperty<Any?, String> {
            override fun getValue(
                thisRef: Any?,
                property: KProperty<*>,
            ) = getString(key) ?: default

            override fun setValue(
                thisRef: Any?,
                property: KProperty<*>,
                value: String,
            ) = putString(key, value)
        }

    private fun nullableString(key: String): ReadWriteProperty<Any?, String?> =
        object : ReadWriteProperty<Any?, String?> {
            override fun getValue(
                thisRef: Any?,
                property: KProperty<*>,
            ) = getString(key)

            override fun setValue(
                thisRef: Any?,
                property: KProperty<*>,
                value: String?,
            ) = putString(key, value)
        }

    companion object {
        const val PREFERENCES_NAME = "settings"

        private const val LAUNCH_AT_LOGIN = "launchAtLogin"

        const val TMDB_TOKEN = "{TMDB ID}"

        // Default naming templates: movies carry the TMDB id, series and anime an S/E span.
        const val DEFAULT_MOVIE_TEMPLATE = "{Title} ({Year}) {TMDB ID}"

        const val DEFAULT_SERIES_TEMPLATE = "{Series Title} - S{s}E{e} {Episode Title}"

        const val DEFAULT_ANIME_TEMPLATE = "{Series Title} - S{s}E{e} - {Episode Title}"

        // Built-in skip keywords. The first matching keyword is what gets reported.
        val DEFAULT_SKIP_KEYWORDS =
            listOf(
                "sample",
                "ncop",
                "nced",
                "trailer",
            )

        // Built-in cleanup extensions, enabled unless the user switches them off.
        val DEFAULT_CLEANUP_EXTENSIONS =
            listOf(
                // — Metadata & comments
                "info",
                "nfo",
                "txt",
                // — Subtitles / captions
                "srt",
                "sub",
                "idx",
                "smi",
                // — Artwork / image attachments
                "jpg",
                "jpeg",
                "png",
                "bmp",
                // — NNTP / usenet residue
                "nzb",
                "srr",
                "sfv",
                // — Links / web pages
                "url",
                "html",
                "htm",
                // — Executable / installer debris
                "exe",
                "bat",
                "cmd",
                "scr",
            )

        // The availability-fallback tiers used when none are saved.
        val DEFAULT_FALLBACK_TIERS = listOf(15, 10, 5, 1)

        /** Cap on [knownLibraryFolders]; the oldest entries drop off. */
        const val MAX_KNOWN_LIBRARY_FOLDERS = 500

        /** The keys the restore removes, so their reads fall back to the defaults. */
        private val RESTORED_KEYS = listOf(
            "autoApplyRenames", "enableAnimeAirGapLogic", "airGapRemapToTMDB",
            "autoDownloadSubtitles", "subtitleLanguage", "preferredAudioLanguage",
            "animeAllowOriginalLanguage", "allowOriginalLanguageForForeignShows", "foreignLanguageSubtitleFallback",
            "isWatcherEnabled", "watcherFolderBookmarks", "preferredDownloadFolderPath",
            "subfolderScanningEnabled", "subfolderCleanupEnabled", "subfolderRemoveEmptyFolders",
            "rarDetectionEnabled", "appDisplayMode", "appTheme", "colorSchemePreference",
            "showLabelsInToolbar", "movieFilenameTemplate", "seriesFilenameTemplate",
            "animeFilenameTemplate", "customFilenameTokens", "autoMoveMovies", "autoMoveSeries",
            "autoMoveAnime", "duplicateFileHandlingPolicy", "moviesTargetBookmark",
            "seriesTargetBookmark", "animeTargetBookmark", "enableNewMovieRule",
            "newMovieRuleTargetBookmark", "recentMovieYears", "createSeriesSubfolderForTV",
            "createSeasonSubfolderForTV", "createSeriesSubfolderForAnime",
            "createSeasonSubfolderForAnime", "skipKeywordsEnabled", "minimumMediaDurationEnabled",
            "minimumMediaDurationMinutes", "trashShortDurationFiles", "cleanupExtensionStates",
            "customCleanupExtensions", "enableGenreSortRules", "genreSortRules",
            "enableMovieCategoryRules", "enableMovieRatingRules", "movieRatingRules",
            "notificationsEnabled", "notifyOnSuccess",
            "notifyOnFailure", "notifyOnAutoProcessing", "notifyOnTransferStarted",
            "dailyHighlightUserOptedOut", "dailyHighlightHour", "dailyHighlightMinute",
            "radarrConnection", "sonarrConnection", "prowlarrConnection",
            "mdblistConnection", "plexDestinationMappings", "usePlexNaming",
            "autoScanAfterMove", "autoSendToMediaServers",
            "lastWatchlistSync",
            "userRematches",
            "wrappedEnabled",
            "grantedFolderBookmarks",
        )

        // 24h
        private const val DEMO_LIFETIME_SECONDS = 86_400
    }
}
