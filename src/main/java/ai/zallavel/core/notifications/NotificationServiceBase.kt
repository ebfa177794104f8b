/*
 * Builds shared notification text and posts directly through a Notifier, without the settings and
 * authorization checks that NotificationCenterService applies. NotificationCenterService uses
 * completionContent for its completion message, and sendLocalNotification logs the outcome instead
 * of returning it.
 */
package ai.zallavel.core.notifications

import ai.zallavel.core.logging.AppLogger
import java.util.UUID

/**
 * Shared notification helpers: completion texts, pipeline event titles and
 * direct local delivery.
 */
object NotificationServiceBase {
    const val APP_TITLE: String = "ZallaVel"

    data class Content(val title: String, val body: String)

    fun completionContent(
        successCount: Int,
        failureCount: Int,
    ): Content {
        val total = successCount + failureCount
        /**
         * The celebratory title appears whenever failureCount is zero, including a batch of 0 and
         * 0, whose body then reads "Successfully processed 0 files".
         */
        val title =
            if (total == successCount) "Processing Complete! 🎉" else "Processing Complete"
        val count = successCount
        val body =
            when {
                failureCount == 0 -> "Successfully processed $count file${if (count == 1) "" else "s"}"
                successCount == 0 -> "Failed to process $failureCount file${if (failureCount == 1) "" else "s"}"
                else -> "$successCount succeeded, $failureCount failed"
            }
        return Content(title, body)
    }

    /**
     * Unrecognized statuses, including differently cased ones, fall back to "Status Update".
     */
    fun pipelineEventTitle(status: String): String =
        when (status) {
            "organized" -> "Ready to Watch"
            "failed" -> "Failed"
            "downloading", "processing", "downloaded" -> "On Its Way"
            "watchlist" -> "Added to Queue"
            else -> "Status Update"
        }

    fun sendLocalNotification(
        notifier: Notifier,
        title: String,
        body: String,
        category: String = "",
        sound: Boolean = true,
    ) {
        // Each call generates a new random identifier, so no two calls share one.
        val id = UUID.randomUUID().toString().uppercase()
        val ok = notifier.post(id, title, body, sound, category)
        if (ok) {
            AppLogger.info("Notification sent: $title — $body")
        } else {
            AppLogger.error("Failed to send local notification: the system did not take it")
        }
    }
}
