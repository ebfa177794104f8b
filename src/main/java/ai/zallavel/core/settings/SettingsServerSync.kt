package ai.zallavel.core.settings

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Moves the synced preferences between this device and the server's mirror of the user's
 * settings.
 *
 *  - Local edits are stamped per key in a pending ledger and pushed after a short debounce; a
 *    key leaves the ledger only once the push carrying its stamp succeeded.
 *  - A pull applies the server's values only when the server clock moved past the last one seen,
 *    and never over keys that still have a pending local edit.
 *  - Keys the server reports as `removed_keys` are cleared locally.
 *  - Re-reads triggered by the window coming forward are at most one per 60 seconds.
 */
class SettingsServerSync(
    private val settings: SettingsStore,
    private val state: KeyValueStore,
    private val userId: () -> String,
    /** Loads the user's server envelope, or null when none is stored. */
    private val load: suspend (String) -> JSONObject?,
    /**
     * Saves the values with their per-key stamps and the push time. Returns the server's merged
     * envelope, or null when nothing came back.
     */
    private val save: suspend (userId: String, settings: JSONObject, keyStamps: JSONObject, modifiedAt: Double) -> JSONObject?,
    private val scope: CoroutineScope,
    private val nowSeconds: () -> Double = { System.currentTimeMillis() / 1000.0 },
) {

    private val syncLock = Mutex()

    /** Monitor for every ledger mutation; never held across a suspension. */
    private val setRecord = Any()
    private var watcher: Job? = null
    private var pushJob: Job? = null

    /** When the last server re-read started. */
    private var lastPullAttempt = 0.0

    @Volatile
    private var lastSynced: Map<String, Any?> = snapshot()

    val isRunning: Boolean get() = watcher != null

    /** Start following local changes. A no-op when already running. */
    fun start() {
        if (watcher != null) return
        // A different account's ledger says nothing.
        val owner = userId()
        // The ledger belongs to one account; on a user switch the seen clock and pending stamps
        // are dropped so the new account starts with a first sync.
        if (state.getString(OWNER_KEY, null) != owner) {
            state.edit()
                .remove(SEEN_KEY)
                .remove(PENDING_KEYS_KEY)
                .remove(PENDING_KEY)
                .putString(OWNER_KEY, owner)
                .commit()
        }
        // Baseline taken before collecting, so values present at start are not treated as edits.
        lastSynced = snapshot()
        watcher = scope.launch {
            // Give the rest of the app's startup a moment before the first network round trip.
            launch { delay(FIRST_PULL_DELAY_MS); pull() }
            settings.revision.collect { noteChanges() }
        }
    }

    fun stop() {
        watcher?.cancel(); watcher = null
        pushJob?.cancel(); pushJob = null
    }

    /** Re-read the server mirror when the window comes forward, throttled by [PULL_THROTTLE_SECONDS]. */
    fun windowCameForward() {
        if (watcher == null) return
        if (nowSeconds() - lastPullAttempt < PULL_THROTTLE_SECONDS) return
        scope.launch { pull() }
    }

    // region Local edits

    /** Stamp every locally-changed key as pending and schedule one quiet follow-up push. */
    internal fun noteChanges() {
        synchronized(setRecord) {
            val current = snapshot()
            // A key counts as changed only if its value differs from the last snapshot; a revision
            // bump with equal values stamps nothing.
            val changed = current.keys.filter { current[it] != lastSynced[it] }
            if (changed.isEmpty()) return
            val pending = pendingKeys()
            // Every key in one batch shares one stamp; re-editing a pending key overwrites its
            // stamp with the newer time.
            val stamp = nowSeconds()
            for (key in changed) pending.put(key, stamp)
            savePending(pending)
            lastSynced = current
            schedulePush()
        }
    }

    private fun schedulePush() {
        // Each new edit restarts the 2-second wait, so a burst of edits produces a single push.
        pushJob?.cancel()
        pushJob = scope.launch {
            delay(PUSH_DEBOUNCE_MS)
            // Pushes go through syncLock so they never overlap a pull or another push.
            syncLock.withLock { push() }
        }
    }

    // endregion

    // region Pull

    suspend fun pull() = syncLock.withLock {
        // Stamped at the start, so failed or skipped pulls still count toward the 60-second
        // throttle.
        lastPullAttempt = nowSeconds()

        // With local edits pending, push first; its merged response plays the role of the pull, so
        // a pull never reads over unsent edits.
        if (pendingKeys().length() > 0) {
            push(); return@withLock
        }

        val remote = try {
            load(userId())
        } catch (error: Exception) {
            AppLogger.info("Server settings pull skipped: ${error.message}")
            return@withLock
        }

        val seenAt = seenModified()
        if (remote == null) {
            // Nothing stored yet — seed the account when this device has never synced it.
            if (seenAt <= 0) seed(JSONObject())
            return@withLock
        }

        val parsed = parseSettings(remote) ?: return@withLock
        val removed = removedKeys(remote)
        val serverModified = serverClock(remote)

        // seenAt of 0 means this account has never synced on this device: only keys with no local
        // value take the server copy, and removed_keys are ignored.
        if (seenAt <= 0) {
            // First sync of this account on this device. Keys already set locally stay as they
            // are; the others take the server copy. Then the local values the server doesn't
            // hold yet are seeded.
            val untouched = SYNCED_KEYS.keys.filter { parsed.has(it) && !settings.hasSyncedValue(it) }
            take(untouched, parsed, emptyList())
            seed(parsed)
        } else if (serverModified > seenAt) {
            take(SYNCED_KEYS.keys.filter { parsed.has(it) }, parsed, removed)
        } else {
            return@withLock
        }

        // Only a clock the server gave us moves the ledger.
        if (serverModified > seenAt && serverModified > 0) {
            recordSeen(serverModified)
        }
    }

    /**
     * Queue every local value the server envelope lacks as pending with [SEED_MODIFIED], then
     * push. Keys already pending keep their stamps.
     */
    private suspend fun seed(remote: JSONObject) {
        val current = snapshot()
        val known = remote.keySet()
        val offered = current.filter { (key, value) -> value != null && !known.contains(key) }
        if (offered.isEmpty()) return
        synchronized(setRecord) {
            val pending = pendingKeys()
            // SEED_MODIFIED is 1.0, an old stamp, so a seeded value carries less weight than any
            // real edit stamped with the current time. Existing stamps are not downgraded.
            for (key in offered.keys) if (!pending.has(key)) pending.put(key, SEED_MODIFIED)
            savePending(pending)
        }
        push()
    }

    /**
     * Apply remote values onto the keys without a pending local edit and clear the removed ones.
     */
    private fun take(keys: List<String>, envelope: JSONObject, removed: List<String>) {
        synchronized(setRecord) {
            // Stamps any unrecorded local edit first, so the pending filter below protects it
            // instead of letting the server value overwrite it. The monitor is reentrant, so this
            // nested call does not deadlock.
            noteChanges()
            val pending = pendingKeys()

            val values = keys
                .filter { !pending.has(it) }
                .mapNotNull { key ->
                    val kind = SYNCED_KEYS.getValue(key)
                    // Values of the wrong kind coerce to null and are skipped rather than applied;
                    // for example, 1.7 for an INT becomes 1, and 0 for a BOOL becomes false.
                    coerce(envelope.opt(key), kind)?.let { key to (kind to it) }
                }
                .toMap()
                .filter { (key, entry) -> settings.syncedValue(key, entry.first) != entry.second }
            val cleared = removed.filter {
                SYNCED_KEYS.containsKey(it) && !pending.has(it) && settings.hasSyncedValue(it)
            }
            if (values.isEmpty() && cleared.isEmpty()) return

            // Pre-setting lastSynced to the incoming values makes the revision change caused by
            // applySyncedValues compare equal, so the server's own values are not stamped as local
            // edits and pushed back.
            lastSynced = snapshot() + values.mapValues { it.value.second } + cleared.associateWith { null }
            settings.applySyncedValues(values, cleared)
            // Re-snapshot after applying so lastSynced matches exactly what the store now holds,
            // including any coercion the store did.
            lastSynced = snapshot()
            AppLogger.info("Pulled ${values.size + cleared.size} setting(s) from the server mirror")
        }
    }

    private fun coerce(value: Any?, kind: SyncedKind): Any? = when (kind) {
        SyncedKind.STRING -> value as? String
        SyncedKind.INT -> (value as? Number)?.toInt()
        SyncedKind.BOOL -> when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            else -> null
        }
    }

    // endregion

    // region Push

    private suspend fun push() {
        val pending = pendingKeys()
        if (pending.length() == 0) return

        val current = snapshot()
        val values = JSONObject()
        val stamps = JSONObject()
        for (key in pending.keySet()) {
            // Only keys this build syncs; unknown pending keys stay in the ledger.
            if (!SYNCED_KEYS.containsKey(key)) continue
            // A cleared local value is sent as JSON null rather than being left out, so the server
            // can record the removal.
            values.put(key, current[key] ?: JSONObject.NULL)
            stamps.put(key, pending.getDouble(key))
        }

        val clientModified = nowSeconds()
        val merged = try {
            save(userId(), values, stamps, clientModified)
        } catch (error: Exception) {
            // A failed save leaves every stamp in the ledger; the next pull or edit retries it.
            AppLogger.info("Server settings mirror deferred: this PC is ahead of the server (${error.message})")
            return
        }

        // Drop the keys whose stamps weren't changed by an edit during the round trip.
        synchronized(setRecord) {
            val stillPending = pendingKeys()
            for (key in stamps.keySet()) {
                // A key is dropped only if its stamp is unchanged; an edit during the save gave it
                // a newer stamp, so it stays pending for the next push. A key missing from the
                // ledger yields NaN, which never compares equal.
                if (stillPending.optDouble(key) == stamps.getDouble(key)) stillPending.remove(key)
            }
            savePending(stillPending)
        }
        AppLogger.debug("Server settings mirror pushed ${stamps.length()} setting(s)")

        // Follow the merged response back (forward-only — a stale one must not move seenModified).
        val mergedEnvelope = merged
        val remote = if (mergedEnvelope != null) parseSettings(mergedEnvelope) else null
        if (mergedEnvelope != null && remote != null) {
            val seenAt = seenModified()
            val serverModified = serverClock(mergedEnvelope)
            if (seenAt > 0 && serverModified > seenAt) {
                take(SYNCED_KEYS.keys.filter { remote.has(it) }, remote, removedKeys(mergedEnvelope))
            } else if (seenAt <= 0) {
                // First sync of this account on this device: only keys with no local value take
                // the server copy, and removed_keys are ignored.
                take(SYNCED_KEYS.keys.filter { remote.has(it) && !settings.hasSyncedValue(it) }, remote, emptyList())
            }
            // Recorded on the first sync too (seenAt is 0), so the merged clock starts the
            // ledger.
            if (serverModified > seenAt) recordSeen(serverModified)
        } else if (clientModified > seenModified()) {
            // No merged envelope came back: the push time advances the ledger.
            recordSeen(clientModified)
        }
    }

    // endregion

    // region Snapshot

    /** The currently-synced values, read from the store. */
    private fun snapshot(): Map<String, Any?> = SYNCED_KEYS.mapValues { settings.syncedValue(it.key, it.value) }

    // endregion

    // region Durable state

    private fun seenModified(): Double {
        return state.getString(SEEN_KEY, null)?.toDoubleOrNull() ?: 0.0
    }

    private fun recordSeen(value: Double) {
        // The seen clock only moves forward.
        if (value <= seenModified()) return
        state.edit().putString(SEEN_KEY, value.toString()).commit()
    }

    private fun pendingKeys(): JSONObject {
        return state.getString(PENDING_KEYS_KEY, null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: JSONObject()
    }

    private fun savePending(pending: JSONObject) {
        val edit = state.edit()
        if (pending.length() == 0) edit.remove(PENDING_KEYS_KEY) else edit.putString(PENDING_KEYS_KEY, pending.toString())
        // PENDING_KEY is a plain flag that mirrors whether the ledger is non-empty; both are
        // written in one commit.
        if (pending.length() == 0) edit.remove(PENDING_KEY) else edit.putString(PENDING_KEY, TRUE)
        edit.commit()
    }

    // endregion

    companion object {
        /** The synced preferences shared across clients, with their kinds. */
        val SHARED_KEYS: Map<String, SyncedKind> = linkedMapOf(
            "colorSchemePreference" to SyncedKind.STRING,
            "notificationsEnabled" to SyncedKind.BOOL,
            "notifyOnSuccess" to SyncedKind.BOOL,
            "notifyOnFailure" to SyncedKind.BOOL,
            "notifyOnHouseholdMemberItems" to SyncedKind.BOOL,
            "dailyHighlightEnabled" to SyncedKind.BOOL,
            "dailyHighlightHour" to SyncedKind.INT,
            "dailyHighlightMinute" to SyncedKind.INT,
        )

        /** The Mac app's synced preferences, with their kinds. */
        val MAC_KEYS: Map<String, SyncedKind> = linkedMapOf(
            // Organisation + languages + templates + cleanup.
            "autoApplyRenames" to SyncedKind.BOOL,
            "enableAnimeAirGapLogic" to SyncedKind.BOOL,
            "airGapRemapToTMDB" to SyncedKind.BOOL,
            "autoDownloadSubtitles" to SyncedKind.BOOL,
            "subtitleLanguage" to SyncedKind.STRING,
            "preferredAudioLanguage" to SyncedKind.STRING,
            "animeAllowOriginalLanguage" to SyncedKind.BOOL,
            "allowOriginalLanguageForForeignShows" to SyncedKind.BOOL,
            "foreignLanguageSubtitleFallback" to SyncedKind.BOOL,
            "movieFilenameTemplate" to SyncedKind.STRING,
            "seriesFilenameTemplate" to SyncedKind.STRING,
            "animeFilenameTemplate" to SyncedKind.STRING,
            "duplicateFileHandlingPolicy" to SyncedKind.STRING,
            "subfolderScanningEnabled" to SyncedKind.BOOL,
            "subfolderCleanupEnabled" to SyncedKind.BOOL,
            "subfolderRemoveEmptyFolders" to SyncedKind.BOOL,
            "createSeriesSubfolderForTV" to SyncedKind.BOOL,
            "createSeasonSubfolderForTV" to SyncedKind.BOOL,
            "createSeriesSubfolderForAnime" to SyncedKind.BOOL,
            "createSeasonSubfolderForAnime" to SyncedKind.BOOL,
            // Personalisation.
            "appTheme" to SyncedKind.STRING,
            "showLabelsInToolbar" to SyncedKind.BOOL,
            "notifyOnAutoProcessing" to SyncedKind.BOOL,
            "enableNewMovieRule" to SyncedKind.BOOL,
            "recentMovieYears" to SyncedKind.INT,
            "enableMovieCategoryRules" to SyncedKind.BOOL,
            "shareServerImportsWithHousehold" to SyncedKind.BOOL,
            // Fallback ladders, Wrapped and rule lists.
            "radarrAvailabilityFallbackEnabled" to SyncedKind.BOOL,
            "radarrAvailabilityFallbackTiers" to SyncedKind.STRING,
            "sonarrAvailabilityFallbackEnabled" to SyncedKind.BOOL,
            "sonarrAvailabilityFallbackTiers" to SyncedKind.STRING,
            "wrappedEnabled" to SyncedKind.BOOL,
            "plexFeatureEnabled" to SyncedKind.BOOL,
            "customFilenameTokens" to SyncedKind.STRING,
            "genreSortRules" to SyncedKind.STRING,
            "movieCategoryRules" to SyncedKind.STRING,
            "movieRatingRules" to SyncedKind.STRING,
            "movieSortPriority" to SyncedKind.STRING,
            "conflictPreferences" to SyncedKind.STRING,
            "userRematches" to SyncedKind.STRING,
            "skipKeywords" to SyncedKind.STRING,
            "skipKeywordsEnabled" to SyncedKind.BOOL,
            "cleanupExtensionStates" to SyncedKind.STRING,
            "customCleanupExtensions" to SyncedKind.STRING,
            "savedTemplatePresets" to SyncedKind.STRING,
            // Minimum media duration.
            "minimumMediaDurationMinutes" to SyncedKind.INT,
            "minimumMediaDurationEnabled" to SyncedKind.BOOL,
            // Delete-old-files cleanup.
            "deleteOldFilesEnabled" to SyncedKind.BOOL,
            "deleteOldFilesDays" to SyncedKind.INT,
        )

        /** Every synced key: [SHARED_KEYS] followed by [MAC_KEYS]. */
        val SYNCED_KEYS: Map<String, SyncedKind> = SHARED_KEYS + MAC_KEYS

        /** Minimum gap between server re-reads triggered by the window coming forward. */
        private const val PULL_THROTTLE_SECONDS = 60.0

        private const val PENDING_KEY = "orgoServerMirrorPushPending"
        private const val PENDING_KEYS_KEY = "orgoServerMirrorPendingKeys"
        private const val SEEN_KEY = "orgoServerSettingsModifiedAt"
        private const val OWNER_KEY = "orgoServerSettingsOwner"
        private const val TRUE = "true"

        const val PREFERENCES_NAME = "settings_sync"

        private const val FIRST_PULL_DELAY_MS = 2_000L
        private const val PUSH_DEBOUNCE_MS = 2_000L

        /** Pending stamp for seeded values. */
        private const val SEED_MODIFIED = 1.0

        /** The envelope's `settings` cargo, given either as a JSON object or as JSON text. */
        private fun parseSettings(remote: JSONObject): JSONObject? = when (val blob = remote.opt("settings")) {
            is JSONObject -> blob
            is String -> runCatching { JSONObject(blob) }.getOrNull()
            else -> null
        }

        private fun removedKeys(remote: JSONObject): List<String> {
            val array = remote.optJSONArray("removed_keys") ?: JSONArray()
            // Non-string or empty entries read as "" and are dropped.
            return (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotEmpty) }
        }

        /** Unix timestamp of the envelope's newest recorded value; 0 = untracked. */
        private fun serverClock(remote: JSONObject): Double {
            val value = remote.optDouble("last_modified", 0.0)
            // A non-numeric last_modified parses as NaN and counts as untracked.
            return if (value.isNaN()) 0.0 else value
        }
    }
}
