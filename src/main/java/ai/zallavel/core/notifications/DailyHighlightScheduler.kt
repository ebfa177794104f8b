package ai.zallavel.core.notifications

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.settings.SettingsStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Sends the daily highlight once a day at the configured hour and minute.
 *
 * Polls the wall clock once a minute, so a target time that passed while the
 * system slept is still picked up on wake. The last sent date is stored per day
 * so the highlight fires at most once. The scheduled time is kept in sync with
 * the server: local changes are pushed after a debounce, and the server time is
 * pulled at start, after a wake and every [SERVER_SYNC_INTERVAL] poll cycles.
 * Failed attempts are retried through [HighlightRetry].
 */
class DailyHighlightScheduler(
    private val scope: CoroutineScope,
    private val settings: SettingsStore,
    private val notifications: NotificationCenterService,
    private val state: KeyValueStore,
    private val source: DailyHighlightSource,
) {
    /** Observable scheduler state, with a display label. */
    enum class SchedulerState(val label: String) {
        STOPPED("Stopped"),
        WAITING_FOR_TIME("Waiting for scheduled time"),
        EXECUTING("Executing highlight"),
        SENT_TODAY("Sent today"),
        RETRY_PENDING("Retry pending");
    }

    private val stateFlow = MutableStateFlow(SchedulerState.STOPPED)
    val schedulerState: StateFlow<SchedulerState> = stateFlow.asStateFlow()

    private var pollingJob: Job? = null
    private var settingsJob: Job? = null
    private var debounceJob: Job? = null
    private var lastScheduledHour: Int? = null
    private var lastScheduledMinute: Int? = null
    private val retry = HighlightRetry()
    private var pollCycleCount = 0

    /**
     * Number of schedule changes applied from the server whose debounced restart
     * must not push the time back to the server.
     */
    private var serverPushSuppressCount = 0

    /**
     * Read from storage on every access, so each write is committed at once and the date survives
     * a restart.
     */
    private var lastSentDateString: String?
        get() = state.getString(LAST_SENT_KEY, null)
        set(value) { state.edit().putString(LAST_SENT_KEY, value).commit() }

    val lastSentDateDescription: String get() = lastSentDateString ?: "Never"

    fun start() {
        stop()
        observeSettingsChanges()
        startPollingLoop()
    }

    fun stop() {
        pollingJob?.cancel()
        pollingJob = null
        settingsJob?.cancel()
        settingsJob = null
        debounceJob?.cancel()
        debounceJob = null
        stateFlow.value = SchedulerState.STOPPED
    }

    /** Runs the highlight immediately as a test, without persisting state. */
    fun triggerNow() {
        scope.launch { executeHighlight(isTest = true) }
    }

    /** Clears the last sent date so the highlight can be retested today. */
    fun resetLastSentDate() {
        // The persisted date is cleared, but the polling state is not recomputed here; the next
        // poll decides whether the highlight is due again.
        lastSentDateString = null
        retry.reset()
        stateFlow.value = SchedulerState.WAITING_FOR_TIME
        AppLogger.info("Daily Highlight: last sent date reset via dev tools")
    }

    private fun observeSettingsChanges() {
        var previousHour = settings.dailyHighlightHour
        var previousMinute = settings.dailyHighlightMinute
        var previousEnabled = settings.dailyHighlightEnabled

        // Restart when the hour or minute actually changed, or start polling when the feature is turned on.
        settingsJob = scope.launch {
            // collectLatest cancels the previous handler when a new revision arrives, but the
            // handler never suspends, so each revision is compared in full before the next one.
            settings.revision.collectLatest {
                val newHour = settings.dailyHighlightHour
                val newMinute = settings.dailyHighlightMinute
                val newEnabled = settings.dailyHighlightEnabled
                if (newHour != previousHour || newMinute != previousMinute) {
                    previousHour = newHour
                    previousMinute = newMinute
                    debounceSchedulerRestart()
                } else if (newEnabled && !previousEnabled && pollingJob == null) {
                    startPollingLoop()
                }
                previousEnabled = newEnabled
            }
        }
    }

    private fun debounceSchedulerRestart() {
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(DEBOUNCE_MILLIS)
            val newHour = settings.dailyHighlightHour
            val newMinute = settings.dailyHighlightMinute
            // Several revisions within the debounce window settle into one restart, and a value
            // equal to the running schedule is a no-op, so no push happens either.
            if (newHour == lastScheduledHour && newMinute == lastScheduledMinute) return@launch

            AppLogger.info("Daily Highlight: schedule changed to $newHour:${"%02d".format(newMinute)}, restarting")
            lastScheduledHour = newHour
            lastScheduledMinute = newMinute
            retry.reset()
            // The restart cancels the current polling job and clears its retry state, so the new
            // time is checked at once instead of waiting out a retry window meant for the old
            // time.
            pollingJob?.cancel()
            pollingJob = null
            startPollingLoop()

            // Push the new time to the server, unless the change came from the
            // server itself. While the push is in flight, server fetches are
            // ignored so a stale server value can't overwrite the local change.
            // A failed push leaves the server value in charge.
            if (serverPushSuppressCount > 0) {
                // Each server-applied change adds one suppression and each debounced restart
                // spends one. If two server changes land inside one debounce window, they collapse
                // into one restart and one count is left over, which then swallows the next local
                // push.
                serverPushSuppressCount--
            } else {
                highlightPushPending = true
                try {
                    // The push runs inside the debounce job, so a later settings change that
                    // cancels this job also cancels the push in flight, and highlightPushPending
                    // can stay true.
                    source.pushTime(newHour, newMinute)?.let { localHighlightUpdatedAt = it }
                } catch (_: Throwable) {
                    AppLogger.warning("Daily Highlight: time push failed, the server value will win until this computer succeeds")
                }
                highlightPushPending = false
            }
        }
    }

    /** Local copy of the server's highlight time watermark. */
    private var localHighlightUpdatedAt: Double
        get() = state.getString(WATERMARK_KEY, null)?.toDoubleOrNull() ?: 0.0
        set(value) { state.edit().putString(WATERMARK_KEY, value.toString()).commit() }
    @Volatile private var highlightPushPending = false

    /** Applies the server's highlight time to the local settings when it differs. */
    private suspend fun syncHighlightTimeFromServer() {
        // A fetch failure or a null result leaves the local settings unchanged; the next wake or
        // periodic sync tries again.
        val server = try { source.fetchServerTime() } catch (e: CancellationException) { throw e } catch (_: Throwable) { null } ?: return
        if (settings.dailyHighlightHour == server.hour &&
            settings.dailyHighlightMinute == server.minute
        ) return // Already in sync — nothing to reschedule.
        // The local value is ahead of the server while a push is in flight;
        // overwriting it with the fetched value would revert the change.
        if (highlightPushPending) {
            AppLogger.debug("Daily Highlight: server time ignored, a local change is still being pushed")
            return
        }
        // Remote write: the debounced restart must not push it back.
        serverPushSuppressCount++
        settings.dailyHighlightHour = server.hour
        settings.dailyHighlightMinute = server.minute
        // The watermark is stored only with a server-applied change, or after a successful push; a
        // failed push leaves the last known value.
        localHighlightUpdatedAt = server.updatedAt
        AppLogger.info("Daily Highlight: synced server time ${server.hour}:${"%02d".format(server.minute)}")
    }

    private fun startPollingLoop() {
        // The coerced values are what later change checks compare with, so an out-of-range setting
        // such as 25 stays 23 and later readings of 25 count as a change each time.
        lastScheduledHour = settings.dailyHighlightHour.coerceIn(0, 23)
        lastScheduledMinute = settings.dailyHighlightMinute.coerceIn(0, 59)

        val enabled = settings.dailyHighlightEnabled
        val isOwner = source.isHouseholdOwner()
        if (!enabled || !isOwner) {
            stateFlow.value = SchedulerState.STOPPED
            return
        }

        // Stopped if the feature is off or this user is not the household owner; no polling job is
        // started, so only a later settings change can restart the schedule.
        stateFlow.value = if (lastSentDateString == todayDateString()) SchedulerState.SENT_TODAY
        else SchedulerState.WAITING_FOR_TIME
        AppLogger.info(
            "Daily Highlight: polling loop started, target ${lastScheduledHour ?: 0}:${"%02d".format(lastScheduledMinute ?: 0)}, " +
                "state=${stateFlow.value.label}",
        )

        pollCycleCount = 0
        pollingJob = scope.launch {
            // Sync from server first so the poll loop uses the server's time,
            // then check immediately.
            syncHighlightTimeFromServer()
            checkAndExecuteIfDue()

            while (isActive) {
                // The wall clock is used, not a monotonic clock. A manual clock change of more
                // than WAKE_GAP_MILLIS forward also counts as a wake.
                val before = System.currentTimeMillis()
                delay(POLL_MILLIS)
                // A gap much longer than the poll interval means the system slept.
                if (System.currentTimeMillis() - before > WAKE_GAP_MILLIS) {
                    AppLogger.info("Daily Highlight: system woke from sleep, syncing & checking schedule")
                    syncHighlightTimeFromServer()
                }
                checkAndExecuteIfDue()

                // With POLL_MILLIS at 60s and SERVER_SYNC_INTERVAL at 5, the server is pulled
                // about every 5 minutes, plus once at start and once after each wake.
                pollCycleCount++
                if (pollCycleCount >= SERVER_SYNC_INTERVAL) {
                    pollCycleCount = 0
                    syncHighlightTimeFromServer()
                }
            }
        }
    }

    private suspend fun checkAndExecuteIfDue() {
        val enabled = settings.dailyHighlightEnabled
        val isOwner = source.isHouseholdOwner()
        if (!enabled || !isOwner) return

        // Checked before the retry block, so a day already marked sent shows SENT_TODAY even if
        // failures were recorded earlier.
        if (lastSentDateString == todayDateString()) {
            stateFlow.value = SchedulerState.SENT_TODAY
            return
        }

        // After a failure, wait for the next retry window.
        if (retry.isBlocked(todayDateString(), System.currentTimeMillis())) {
            stateFlow.value = SchedulerState.RETRY_PENDING
            return
        }

        val hour = settings.dailyHighlightHour.coerceIn(0, 23)
        val minute = settings.dailyHighlightMinute.coerceIn(0, 59)
        // Only today's date is used, so a run that passes midnight before success stops trying the
        // old day; the next day compares against its own scheduled time.
        val scheduledTime = LocalDate.now().atTime(LocalTime.of(hour, minute))

        // Once the time has passed, every later poll that day is due, so a time missed during
        // sleep still fires on wake until it is stamped sent.
        if (scheduledTime.isAfter(LocalDateTime.now())) {
            stateFlow.value = SchedulerState.WAITING_FOR_TIME
            return
        }

        AppLogger.info("Daily Highlight: scheduled time reached ($hour:${"%02d".format(minute)}), executing")
        executeHighlight(isTest = false)
    }

    private suspend fun executeHighlight(isTest: Boolean) {
        stateFlow.value = SchedulerState.EXECUTING
        AppLogger.info("Daily Highlight: executeHighlight started (isTest=$isTest)")

        if (!isTest) {
            if (!settings.dailyHighlightEnabled) {
                AppLogger.info("Daily Highlight: skipped, feature disabled")
                stateFlow.value = SchedulerState.STOPPED
                return
            }
            if (!source.isHouseholdOwner()) {
                AppLogger.info("Daily Highlight: skipped, not household owner")
                stateFlow.value = SchedulerState.STOPPED
                return
            }

            // Plex not connected: count it as a failure so the retry schedule takes over.
            if (!source.isPlexConnected()) {
                AppLogger.info("Daily Highlight: skipped, Plex not connected")
                retry.recordFailure(todayDateString(), System.currentTimeMillis())
                stateFlow.value = SchedulerState.RETRY_PENDING
                return
            }
        }

        val authorizationStatus = notifications.authorizationStatus
        val isNotificationAuthorized = authorizationStatus == NotificationAuthorization.AUTHORIZED
        if (!isNotificationAuthorized && !isTest) {
            // When notifications are not authorized, the content is still prepared and afterSend
            // still runs; only the notification itself is skipped.
            AppLogger.info("Daily Highlight: notifications denied (auth=${authorizationStatus.description}), will still generate content for the iOS pipeline event")
        }

        // Daily dedup: once sent today, done until tomorrow.
        val today = todayDateString()
        // This is repeated here because triggerNow and a cancelled poll can race with a scheduled
        // run; a test run skips it on purpose.
        if (!isTest && lastSentDateString == today) {
            AppLogger.info("Daily Highlight: skipped, already sent today ($today)")
            stateFlow.value = SchedulerState.SENT_TODAY
            return
        }

        // Any exception from prepare other than cancellation becomes FetchFailed and goes through
        // the retry path instead of leaving the scheduler in EXECUTING.
        val content = try { source.prepare() } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            HighlightContent.FetchFailed(e.message ?: "error")
        }
        when (content) {
            is HighlightContent.NothingNew -> {
                AppLogger.info("Daily Highlight: ${content.reason}, skipping")
                // Quiet day, not a failure: consume today's attempt. Tests
                // don't persist state or change the schedule state.
                if (!isTest) {
                    // A quiet day consumes the attempt, so NothingNew is not retried later the
                    // same day.
                    lastSentDateString = today
                    stateFlow.value = SchedulerState.SENT_TODAY
                }
                return
            }
            is HighlightContent.FetchFailed -> {
                AppLogger.error("Daily Highlight: failed to fetch history: ${content.reason}")
                if (!isTest) {
                    // Hand off to the day's remaining retry windows; the sent
                    // date is not stamped.
                    retry.recordFailure(today, System.currentTimeMillis())
                    stateFlow.value = SchedulerState.RETRY_PENDING
                    AppLogger.info("Daily Highlight: failure ${retry.failures} today, ${HighlightRetry.RETRY_DELAYS_MILLIS.size} retries a day")
                }
                return
            }
            is HighlightContent.Ready -> {
                AppLogger.info("Daily Highlight: \"${content.body}\"")

                if (isNotificationAuthorized) {
                    notifications.send(
                        title = TITLE,
                        body = content.body,
                        type = NotificationCenterService.NotificationType.DAILY_HIGHLIGHT,
                    )
                    AppLogger.info("Daily Highlight: notification sent successfully")
                } else {
                    AppLogger.info("Daily Highlight: notification skipped (auth denied), proceeding with pipeline event")
                }

                // The pipeline save runs regardless of notification auth; a
                // failure is logged and the day still counts as sent.
                try {
                    // afterSend runs even if send was skipped; its failure does not undo the
                    // sent-date stamp below.
                    content.afterSend()
                } catch (error: Throwable) {
                    AppLogger.error("Daily Highlight: failed to save pipeline event: ${error.message}")
                }

                if (!isTest) {
                    // The date is stamped only after the notification and afterSend have run. A
                    // crash in between resends the highlight on the next start.
                    lastSentDateString = today
                    retry.reset()
                    stateFlow.value = SchedulerState.SENT_TODAY
                }
            }
        }
    }

    companion object {
        const val TITLE = "Today's Highlights"
        const val NOTIFICATION_ID = "com.orgoai.dailyHighlight"
        /** Stored key of the date the highlight was last sent. */
        const val LAST_SENT_KEY = "dailyHighlight_lastSentDate"
        /** Stored key of the local copy of the server's highlight time watermark. */
        const val WATERMARK_KEY = "dailyHighlight_serverWatermark"
        /** Poll interval. */
        const val POLL_MILLIS = 60_000L
        /** Pull server time every N poll cycles (60s → 300s). */
        const val SERVER_SYNC_INTERVAL = 5
        private const val DEBOUNCE_MILLIS = 2_000L
        /** Wake-from-sleep gap threshold: a poll gap this large means the system slept. */
        private const val WAKE_GAP_MILLIS = 180_000L

        /** Today's date as `yyyy-MM-dd`. */
        fun todayDateString(): String = LocalDate.now().toString()
    }
}
