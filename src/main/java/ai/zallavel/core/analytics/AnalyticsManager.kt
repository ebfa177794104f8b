package ai.zallavel.core.analytics

import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.pipeline.PipelineAnalytics
import ai.zallavel.core.rename.AnalyticsManagerSeam
import ai.zallavel.core.settings.SettingsStore
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Opt-in analytics. Events are tracked only while [isEnabled]; each carries a
 * SHA-256-hashed `client_id` plus app, platform, OS and build info, and is
 * queued for batched upload that is flushed every 30 seconds.
 * Filename mappings go through their own path ([reportFinalFilenames]).
 */
class AnalyticsManager(
    private val transport: ServerTransport,
    private val settings: SettingsStore,
    /** Stable per-install id. */
    private val clientId: () -> String,
    private val appVersion: String,
    private val platform: String,
    private val osVersion: String,
    private val buildKind: String,
    private val scope: CoroutineScope,
) : AnalyticsManagerSeam, PipelineAnalytics {

    /**
     * This must stay declared above the init block, because Kotlin runs initializers in source
     * order and the flush loop started there reads the queue.
     */
    private val queue = AnalyticsBatchQueue(transport)

    init {
        // The loop runs until the scope is cancelled. The first flush happens one interval (30 s)
        // after construction, not at once, and events tracked before then wait in the queue.
        scope.launch {
            while (isActive) {
                delay(BATCH_FLUSH_INTERVAL_MS)
                flushEventQueue()
            }
        }
    }

    /**
     * This is read on every call, so a settings change takes effect on the next event without
     * rebuilding the manager.
     */
    fun isEnabled(): Boolean = settings.analyticsEnabled

    suspend fun track(event: String, properties: Map<String, Any?> = emptyMap()) {
        // When analytics is off the event is dropped, not deferred. Turning it on later does not
        // recover earlier events.
        if (!isEnabled()) return
        // clientId() is read and hashed on every event, so each payload carries a 64-char
        // lowercase hex digest rather than the install id itself.
        val payload = JSONObject()
            .put("client_id", sha256Hex(clientId()))
            .put("app_version", appVersion)
            .put("platform", platform)
            .put("os_version", osVersion)
            .put("build_kind", buildKind)
            .put("event", event)
            .put("timestamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
            .put("properties", toJson(properties))
        // Events are only queued here. Delivery happens on the periodic flush or an explicit
        // flushEventQueue.
        queue.add(payload)
    }

    suspend fun flushEventQueue() {
        queue.flush()
    }

    /**
     * Sends [payload] to [path] through [AnalyticsBatchQueue]; `true` only
     * when the outcome is Sent.
     */
    private suspend fun sendToServer(path: String, payload: JSONObject): Boolean =
        queue.send(path, payload) == AnalyticsBatchQueue.Outcome.Sent

    suspend fun reportLaunch() = track("app_launched")

    /**
     * success_rate example: 3 of 4 files gives 0.75. With fileCount 0 it is the Int 0 rather than
     * a Double, avoiding division by zero.
     */
    suspend fun reportProcessing(fileCount: Int, success: Int, failed: Int, duration: Double) =
        track(
            "files_processed",
            mapOf(
                "file_count" to fileCount, "success_count" to success, "failed_count" to failed,
                "duration_seconds" to duration,
                "success_rate" to if (fileCount > 0) success.toDouble() / fileCount else 0,
            ),
        )

    // Renames reported in this process; sent with app_terminate.
    @Volatile var sessionRenameCount: Int = 0
        private set

    override suspend fun reportRename(count: Int) {
        // This is counted even when analytics is disabled, so app_terminate reports every rename
        // in the process once tracking is on. The update is a plain read-and-write on a volatile
        // field.
        sessionRenameCount += count
        track("renames_applied", mapOf("count" to count))
    }
    suspend fun reportUndo() = track("undo_performed")

    suspend fun reportError(error: Throwable, context: String) =
        track(
            "error_occurred",
            mapOf(
                "error_type" to (error::class.simpleName ?: "Error"),
                "error_message" to sanitizeErrorMessage(error.message ?: error.toString()),
                "context" to context,
            ),
        )

    /**
     * Sends original/final filename pairs to their own endpoint. Opt-in via
     * the same [isEnabled] gate.
     */
    override suspend fun reportFinalFilenames(mappings: List<Pair<String, String>>) {
        // The empty check keeps an empty filenames array from being sent. Unlike track, the
        // client_id here is the raw clientId() value, not its hash.
        if (!isEnabled() || mappings.isEmpty()) return
        val arr = JSONArray()
        for ((orig, final) in mappings) {
            arr.put(
                JSONObject()
                    .put("original_filename", orig)
                    .put("final_filename", final),
            )
        }
        // The Boolean outcome is ignored, so a failed send is not retried from here.
        sendToServer(
            FILENAMES_PATH,
            JSONObject().put("client_id", clientId()).put("filenames", arr),
        )
    }

    /**
     * Setting-changed analytic. Also records the change as a toggle flip for
     * toggle_churn.
     */
    suspend fun reportSettingChanged(setting: String, value: String) {
        // The flip is recorded before the enabled check inside track, so flips are kept even while
        // analytics is off.
        recordToggleFlip(setting)
        track(
            "setting_changed", mapOf("setting" to setting, "value" to value),
        )
    }

    /** settings_snapshot — current values of the tracked settings, as strings;
     *  enum values as lower-camel case names (see [caseName]). */
    suspend fun reportSettingsSnapshot() {
        // Booleans and numbers are sent as strings here. Enum values go through caseName, e.g.
        // DEFAULT_APP_THEME becomes defaultAppTheme.
        val s = settings
        val data = linkedMapOf<String, Any?>(
            "autoApplyRenames" to s.autoApplyRenames.toString(),
            "isWatcherEnabled" to s.isWatcherEnabled.toString(),
            "enableAnimeAirGapLogic" to s.enableAnimeAirGapLogic.toString(),
            "airGapRemapToTMDB" to s.airGapRemapToTMDB.toString(),
            "autoMoveMovies" to s.autoMoveMovies.toString(),
            "autoMoveSeries" to s.autoMoveSeries.toString(),
            "autoMoveAnime" to s.autoMoveAnime.toString(),
            "createSeriesSubfolderForTV" to s.createSeriesSubfolderForTV.toString(),
            "createSeasonSubfolderForTV" to s.createSeasonSubfolderForTV.toString(),
            "createSeriesSubfolderForAnime" to s.createSeriesSubfolderForAnime.toString(),
            "createSeasonSubfolderForAnime" to s.createSeasonSubfolderForAnime.toString(),
            "duplicateFileHandlingPolicy" to caseName(s.duplicateFileHandlingPolicy.name),
            "skipKeywordsEnabled" to s.skipKeywordsEnabled.toString(),
            "minimumMediaDurationEnabled" to s.minimumMediaDurationEnabled.toString(),
            "minimumMediaDurationMinutes" to s.minimumMediaDurationMinutes.toString(),
            "deleteOldFilesEnabled" to s.deleteOldFilesEnabled.toString(),
            "subfolderScanningEnabled" to s.subfolderScanningEnabled.toString(),
            "subfolderCleanupEnabled" to s.subfolderCleanupEnabled.toString(),
            "rarDetectionEnabled" to s.rarDetectionEnabled.toString(),
            "notificationsEnabled" to s.notificationsEnabled.toString(),
            "notifyOnSuccess" to s.notifyOnSuccess.toString(),
            "notifyOnFailure" to s.notifyOnFailure.toString(),
            "notifyOnAutoProcessing" to s.notifyOnAutoProcessing.toString(),
            "dailyHighlightEnabled" to s.dailyHighlightEnabled.toString(),
            "enableGenreSortRules" to s.enableGenreSortRules.toString(),
            "enableMovieCategoryRules" to s.enableMovieCategoryRules.toString(),
            "enableMovieRatingRules" to s.enableMovieRatingRules.toString(),
            "enableNewMovieRule" to s.enableNewMovieRule.toString(),
            "plexFeatureEnabled" to s.plexFeatureEnabled.toString(),
            "usePlexNaming" to s.usePlexNaming.toString(),
            "autoScanAfterMove" to s.autoScanAfterMove.toString(),
            "autoSendToMediaServers" to s.autoSendToMediaServers.toString(),
            "appTheme" to caseName(s.appTheme.name),
            "colorSchemePreference" to caseName(s.colorSchemePreference.name),
            "appDisplayMode" to caseName(s.appDisplayMode.name),
            "launchAtLogin" to s.launchAtLogin.toString(),
            "iCloudSyncEnabled" to s.iCloudSyncEnabled.toString(),
        )
        // The LinkedHashMap keeps insertion order, and toJson turns it into a nested JSON object
        // under "settings".
        track("settings_snapshot", mapOf("settings" to data))
    }

    /** template_tokens — movie/series/anime filename templates, the brace
     *  tokens each one uses (every occurrence), and custom-token metadata. */
    suspend fun reportTemplateTokens() {
        // Tokens are listed per occurrence, so a template using {title} twice yields "title"
        // twice. A template with no braces yields an empty list.
        val s = settings
        val custom = s.customFilenameTokens
        track(
            "template_tokens",
            mapOf(
                "movie_tokens" to extractTokens(s.movieFilenameTemplate),
                "series_tokens" to extractTokens(s.seriesFilenameTemplate),
                "anime_tokens" to extractTokens(s.animeFilenameTemplate),
                "movie_template" to s.movieFilenameTemplate,
                "series_template" to s.seriesFilenameTemplate,
                "anime_template" to s.animeFilenameTemplate,
                "has_custom_tokens" to custom.isNotEmpty(),
                "custom_token_count" to custom.size,
            ),
        )
    }

    /** toggle_churn — 2+ flips of one toggle inside a rolling 24h window.
     *  [recordToggleFlip] records a flip; [reportToggleChurnIfNeeded] fires the
     *  event for every toggle that crossed the threshold and then clears the
     *  recorded flips. */
    private val toggleFlips = HashMap<String, MutableList<Instant>>()

    /** Record one flip of [toggleName] and drop its flips older than 24h.
     *  Returns true when any old flips were dropped. */
    fun recordToggleFlip(toggleName: String): Boolean {
        // The same lock as reportToggleChurnIfNeeded guards the shared HashMap, which is not
        // thread-safe on its own.
        synchronized(toggleFlips) {
            val now = Instant.now()
            val list = toggleFlips.getOrPut(toggleName) { mutableListOf() }
            list.add(now)
            // Flips whose age is 86 400 s or more fall out of the window, including one exactly 24
            // h old. The flip just added has age 0, so it always stays and the list is never empty
            // after this call.
            return list.removeAll { now.epochSecond - it.epochSecond >= SECONDS_PER_DAY }
        }
    }

    /** Fire toggle_churn for each toggle with 2+ recorded flips; when any
     *  fired, all recorded flips are cleared. */
    suspend fun reportToggleChurnIfNeeded() {
        // The result is a plain map built inside the lock, so later flips do not change what is
        // reported.
        val churned = synchronized(toggleFlips) {
            // Clearing drops every recorded flip, including toggles below the threshold, whenever
            // at least one toggle churned. Snapshotting counts inside the lock keeps the
            // suspending track calls outside it.
            toggleFlips.filterValues { it.size >= 2 }.mapValues { it.value.size }.also {
                if (it.isNotEmpty()) toggleFlips.clear()
            }
        }
        // Events are sent after leaving the synchronized block, since track suspends and must not
        // run while the monitor is held.
        for ((name, count) in churned) {
            track("toggle_churn", mapOf("toggle_name" to name, "flip_count" to count, "period" to "24h"))
        }
    }

    /** session_start with the user's [tier]. */
    suspend fun reportSessionStart(tier: String) = track("session_start", mapOf("tier" to tier))

    /** retention — days since the first rename, total renames and tier. */
    suspend fun reportRetention(daysSinceFirstRename: Int, totalRenames: Int, tier: String) = track(
        "retention",
        mapOf(
            "days_since_first_rename" to daysSinceFirstRename,
            "total_renames" to totalRenames,
            "tier" to tier,
        ),
    )

    /** app_terminate — session duration and renames in this session, then
     *  flushes the queue. */
    suspend fun reportAppTerminate() {
        // The duration is whole seconds since this instance was created, truncated to Int.
        track(
            "app_terminate",
            mapOf(
                "session_duration_seconds" to (Instant.now().epochSecond - sessionStart.epochSecond).toInt(),
                "renames_in_session" to sessionRenameCount,
            ),
        )
        // Flushing right after queuing makes app_terminate go out without waiting for the next 30
        // s tick.
        flushEventQueue()
    }

    /** When this session began, for app_terminate's session duration. */
    private val sessionStart: Instant = Instant.now()

    /** conversion_event; [toTier] and [productId] are left out when null. */
    suspend fun reportConversionEvent(
        type: String,
        fromTier: String,
        toTier: String? = null,
        productId: String? = null,
    ) {
        // Null tiers and product ids are omitted rather than sent as JSON null.
        val data = mutableMapOf<String, Any?>("type" to type, "from_tier" to fromTier)
        if (toTier != null) data["to_tier"] = toTier
        if (productId != null) data["product_id"] = productId
        track("conversion_event", data)
    }

    suspend fun reportIntegrationStatus(integrations: Map<String, Boolean>) =
        track("integration_status", mapOf("integrations" to integrations))

    suspend fun reportTabNavigation(fromTab: String, toTab: String) =
        track("tab_navigation", mapOf("from_tab" to fromTab, "to_tab" to toTab))

    suspend fun reportSearchUsed(queryLength: Int, resultCount: Int) =
        track("search_used", mapOf("query_length" to queryLength, "result_count" to resultCount))

    suspend fun reportWatchlistAction(action: String, mediaType: String, source: String) =
        track("watchlist_action", mapOf("action" to action, "media_type" to mediaType, "source" to source))

    override suspend fun reportFeatureUsed(feature: String, detail: String?) {
        // detail is left out when null rather than sent as JSON null.
        val props = mutableMapOf<String, Any?>("feature" to feature)
        // Leaving the key out lets the server tell "no detail" apart from an explicit value.
        if (detail != null) props["detail"] = detail
        track("feature_used", props)
    }

    /** rename_session — counts and duration of one rename batch;
     *  [wasAutomatic] marks automatic runs. */
    override suspend fun reportRenameSession(
        fileCount: Int,
        successCount: Int,
        failedCount: Int,
        movieCount: Int,
        seriesCount: Int,
        animeCount: Int,
        duration: Double,
        wasAutomatic: Boolean,
    ) = track(
        "rename_session",
        mapOf(
            "file_count" to fileCount,
            "success_count" to successCount,
            "failed_count" to failedCount,
            "movie_count" to movieCount,
            "series_count" to seriesCount,
            "anime_count" to animeCount,
            "duration_seconds" to duration,
            "was_automatic" to wasAutomatic,
        ),
    )

    override suspend fun reportEpisodeRequest(season: Int, episode: Int) =
        track("episode_request", mapOf("season" to season, "episode" to episode))

    suspend fun reportNotificationEngagement(action: String, category: String) =
        track("notification_engagement", mapOf("action" to action, "category" to category))

    suspend fun reportOnboardingCompleted(
        inviteRedeemed: Boolean,
        notificationsEnabled: Boolean,
        genresSelected: Int
    ) = track(
        "onboarding_completed",
        mapOf(
            "invite_redeemed" to inviteRedeemed, "notifications_enabled" to notificationsEnabled,
            "genres_selected" to genresSelected
        )
    )

    suspend fun reportDeepLinkActivated(type: String) =
        track("deep_link_activated", mapOf("type" to type))

    /** household_snapshot — role, member count, tier and invite counts. */
    suspend fun reportHouseholdSnapshot(
        role: String,
        memberCount: Int,
        tier: String,
        inviteCount: Int,
        acceptedInviteCount: Int,
    ) = track(
        "household_snapshot",
        mapOf(
            "role" to role,
            "member_count" to memberCount,
            "tier" to tier,
            "invite_count" to inviteCount,
            "accepted_invite_count" to acceptedInviteCount,
        ),
    )

    /** household_invite with the invite event [type]. */
    suspend fun reportHouseholdInviteEvent(type: String) =
        track("household_invite", mapOf("type" to type))

    companion object {
        // This path is relative and is resolved by ServerTransport through the batch queue's send.
        const val FILENAMES_PATH = "v1/analytics/report-filenames"
        const val BATCH_MAX_SIZE = 25
        const val BATCH_FLUSH_INTERVAL_MS = 30_000L
        // SECONDS_PER_DAY is the length of the toggle_churn window.
        private const val SECONDS_PER_DAY = 86_400L
        // MAX_ERROR_LENGTH is the cut-off applied before "..." is appended.
        private const val MAX_ERROR_LENGTH = 200

        // The token regex captures the text between braces. "{}" does not match, because at least
        // one non-brace char is required.
        private val tokenRegex = Regex("""\{([^}]+)\}""")
        // Unix (/Users, /Volumes, /private, /var, /tmp) + Windows (C:\…).
        private val pathRegex =
            Regex("""(/Users/[^\s"',]+|/Volumes/[^\s"',]+|/private/[^\s"',]+|/var/[^\s"',]+|/tmp/[^\s"',]+|[A-Za-z]:\\[^\s"',]+)""")
        private val emailRegex = Regex("""[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\.[a-zA-Z]{2,}""")

        /** `\{([^}]+)\}` → every brace token in [template], in order of occurrence. */
        fun extractTokens(template: String): List<String> =
            tokenRegex.findAll(template).map { it.groupValues[1] }.toList()

        /**
         * Sanitation for error messages: collapses Unix+Windows paths to
         * `[path]` and emails to `[email]`, keeps the first 200 chars and
         * appends `...` when truncated.
         */
        fun sanitizeErrorMessage(message: String): String {
            // Paths are replaced before emails, so an address inside a matched path is already
            // gone as part of "[path]". A path match stops at whitespace, quotes or commas.
            var msg = pathRegex.replace(message, "[path]")
            msg = emailRegex.replace(msg, "[email]")
            // The result is at most 203 chars: 200 kept plus "...". Messages of exactly 200 chars
            // are returned unchanged.
            return if (msg.length > MAX_ERROR_LENGTH) msg.take(MAX_ERROR_LENGTH) + "..." else msg
        }

        /**
         * Lower-camel form of a SCREAMING_SNAKE enum name
         * (`DEFAULT_APP_THEME` → `defaultAppTheme`, `TWO` → `two`).
         */
        fun caseName(constant: String): String =
            constant.lowercase().split('_').let { parts ->
                parts.first() + parts.drop(1).joinToString("") { it.replaceFirstChar(Char::uppercase) }
            }

        /** SHA-256 hex of [value], used as the `client_id` of tracked events. */
        fun sha256Hex(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /** Recursively map an in-memory value into a JSON-encodable structure. */
        private fun toJson(value: Any?): Any = when (value) {
            // Null values become JSONObject.NULL so the key stays present as JSON null. Map keys
            // are stringified with toString().
            null -> JSONObject.NULL
            is Map<*, *> -> JSONObject().apply { for ((k, v) in value) put(k.toString(), toJson(v)) }
            is List<*> -> JSONArray().apply { for (item in value) put(toJson(item)) }
            // Primitives (String/Number/Boolean) serialize natively via
            // JSONObject.put — pass through unchanged.
            else -> value
        }
    }
}
