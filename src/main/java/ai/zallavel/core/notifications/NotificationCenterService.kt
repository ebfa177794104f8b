/*
 * Gates and delivers app notifications: send checks the master switch, then a per-type setting,
 * then the notifier's OS authorization, and only then posts under a fresh uppercase random UUID.
 * The progress, completion, network-error and library-sync helpers only compose text and route
 * through send, so they share its gating. Progress is reported only when a 25% milestone is
 * crossed, as computed by the companion's progressMilestone. A volatile flag set on the first
 * refusal keeps later refusals from logging the authorization warning again.
 */
package ai.zallavel.core.notifications

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.settings.SettingsStore
import java.util.UUID

class NotificationCenterService(
    private val settings: SettingsStore,
    private val notifier: Notifier,
) {
    enum class NotificationType {
        SUCCESS,
        FAILURE,
        AUTO_PROCESSING,
        PROGRESS,
        DAILY_HIGHLIGHT,
        LIBRARY_SYNC_PROTECTION,
    }

    /**
     * Never reset, so the warning stays silenced for the instance's lifetime even if authorization
     * changes later.
     */
    @Volatile
    private var hasLoggedAuthDenied: Boolean = false

    fun requestAuthorization(): Boolean = notifier.requestAuthorization()

    val authorizationStatus: NotificationAuthorization
        get() = notifier.authorization()

    /** The gated send path; returns true if delivery was requested. */
    fun send(
        title: String,
        body: String,
        type: NotificationType,
        category: String = "",
        sound: Boolean = false,
    ): Boolean {
        if (!settings.notificationsEnabled) return false
        val allowed =
            when (type) {
                NotificationType.SUCCESS -> settings.notifyOnSuccess
                NotificationType.FAILURE -> settings.notifyOnFailure
                NotificationType.AUTO_PROCESSING -> settings.notifyOnAutoProcessing
                NotificationType.DAILY_HIGHLIGHT -> settings.dailyHighlightEnabled
                // These two types have no user toggle and pass whenever the master switch is on.
                NotificationType.PROGRESS, NotificationType.LIBRARY_SYNC_PROTECTION -> true
            }
        if (!allowed) return false

        val status = notifier.authorization()
        if (status != NotificationAuthorization.AUTHORIZED) {
            if (!hasLoggedAuthDenied) {
                hasLoggedAuthDenied = true
                AppLogger.warning(
                    "Notification not sent. Authorization status is ${status.description}. " +
                        "Please enable notifications for the app in System Settings.",
                )
            }
            return false
        }

        val id = UUID.randomUUID().toString().uppercase()
        // The delivered notification carries the title the caller supplied.
        val ok =
            notifier.post(
                id = id,
                title = title,
                body = body,
                sound = sound,
                category = category,
            )
        // A refused post and a gated send both return false, so callers cannot tell them apart.
        if (!ok) AppLogger.error("Failed to add notification request: the system did not take it")
        return ok
    }

    fun sendProgress(
        current: Int,
        total: Int,
    ) {
        // Example: current 5 of total 20 crosses 25 and sends "25% complete (5 of 20 files)";
        // steps between milestones send nothing.
        val milestone = progressMilestone(current, total) ?: return
        send(
            title = "Processing Files",
            body = "$milestone% complete ($current of $total files)",
            type = NotificationType.PROGRESS,
        )
    }

    fun sendCompletion(
        successCount: Int,
        failureCount: Int,
        sound: Boolean = true,
    ) {
        val (title, body) = NotificationServiceBase.completionContent(successCount, failureCount)
        // Any success makes the type SUCCESS, so a mixed batch is gated by notifyOnSuccess; only a
        // batch with no successes uses notifyOnFailure.
        send(
            title = title,
            body = body,
            type = if (successCount > 0) NotificationType.SUCCESS else NotificationType.FAILURE,
            category = PROCESSING_COMPLETE_CATEGORY,
            sound = sound,
        )
    }

    fun notifyNetworkError(message: String = "Network error") {
        send(title = "Network Error", body = message, type = NotificationType.FAILURE)
    }

    fun sendLibrarySyncProtection(protectedCount: Int) {
        val titlesAre = if (protectedCount == 1) "title is" else "titles are"
        send(
            title = "Library Sync Paused",
            body = "Sonarr/Radarr libraries appear empty; $protectedCount synced $titlesAre " +
                "protected. Open ZallaVel to review.",
            type = NotificationType.LIBRARY_SYNC_PROTECTION,
            category = WATCHLIST_UPDATE_CATEGORY,
            sound = true,
        )
    }

    companion object {
        const val PROCESSING_COMPLETE_CATEGORY: String = "PROCESSING_COMPLETE"
        const val WATCHLIST_UPDATE_CATEGORY: String = "WATCHLIST_UPDATE"
        const val ACTION_VIEW_RESULTS: String = "VIEW_RESULTS"
        const val ACTION_VIEW_WATCHLIST: String = "VIEW_WATCHLIST"

        /** Returns the highest 25% milestone crossed by moving from current-1 to current. */
        fun progressMilestone(
            current: Int,
            total: Int,
        ): Int? {
            // Returns null at or past total, so 100% is never reported here.
            if (total <= 0 || current <= 0 || current >= total) return null
            // The Long math keeps current * 100 from overflowing Int, and the division floors.
            // Example: 3 of 10 gives 20, then 30, so 25 is crossed.
            val previousPercent = (current - 1).toLong() * 100L / total.toLong()
            val percent = current.toLong() * 100L / total.toLong()
            // Milestones are checked highest first, so a step that crosses several reports the
            // highest. Example: 1 of 2 goes from 0 to 50 and reports 50.
            return listOf(75, 50, 25).firstOrNull {
                previousPercent < it && it <= percent
            }
        }
    }
}
