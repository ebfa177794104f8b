package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.notifications.NotificationCenterService
import ai.zallavel.core.pipeline.PipelineHousehold
import ai.zallavel.core.pipeline.WatchlistItem

/**
 * Tells the user about watchlist items that arrived from the server (the periodic sync's new
 * items). "If needed": items this user added themselves are not announced.
 */
interface WatchlistNotifications {
    fun sendIfNeeded(items: List<WatchlistItem>, category: String)
}

/** Sends one notification per batch through [NotificationCenterService]. */
class WatchlistUpdateNotifications(
    private val notificationService: NotificationCenterService,
    private val household: PipelineHousehold,
) : WatchlistNotifications {
    override fun sendIfNeeded(items: List<WatchlistItem>, category: String) {
        // Only items someone else added count. An empty list, or one holding only this user's own
        // items, sends nothing.
        val fromOthers = items.filter { it.addedByUserId != household.userId }
        if (fromOthers.isEmpty()) return
        // One item names who added it and the title; more give a count alone, so three items read
        // "3 titles were added to the watchlist".
        val body = if (fromOthers.size == 1) {
            val item = fromOthers.first()
            "${household.displayName(item.addedByUserId)} added ${item.title}"
        } else {
            "${fromOthers.size} titles were added to the watchlist"
        }
        notificationService.send(
            title = "Watchlist Updated",
            body = body,
            type = NotificationCenterService.NotificationType.SUCCESS,
            category = category,
        )
    }
}
