package ai.zallavel.core.pipeline

import ai.zallavel.core.rename.MediaType

/**
 * The pure notify-worthiness rule — which transitions notify.
 */
object PipelineNotificationRule {

    /** Download-phase statuses are never individually notified. */
    val downloadPhase: Set<WatchlistStatus> =
        setOf(WatchlistStatus.downloading, WatchlistStatus.downloaded, WatchlistStatus.processing)

    /**
     * A null status is not in the set, so it is never download phase.
     */
    fun isDownloadPhase(status: WatchlistStatus?): Boolean = status in downloadPhase

    /** Statuses that end a checked-in announcement and clear the announcement memory. */
    val endsAnAnnouncement: Set<WatchlistStatus> =
        setOf(WatchlistStatus.failed, WatchlistStatus.unavailable)

    fun clearsAnnouncementMemory(status: WatchlistStatus?): Boolean = status in endsAnAnnouncement

    /** Types that are announced per episode. */
    val announcedPerEpisode: Set<MediaType> = setOf(MediaType.series, MediaType.anime)

    /** True for the bare show-level organize of a per-episode type, i.e. one without an episode tag. */
    fun isBareShowAnnouncement(status: WatchlistStatus?, episodeTag: String?, mediaType: MediaType?): Boolean =
        status == WatchlistStatus.organized &&
            mediaType in announcedPerEpisode && episodeTag.isNullOrEmpty()

    /**
     * True for this user's own macOS-side error. False when [myUserId] is empty or the error
     * belongs to another user.
     */
    fun isOwnProblem(event: PipelineEvent, myUserId: String): Boolean =
        myUserId.isNotEmpty() && event.type == EventType.error &&
            event.source == EventSource.macos && event.addedByUserId == myUserId

    /** Whether [event] is worth a notification on this device. */
    fun isWorthy(
        event: PipelineEvent,
        isHouseholdOwner: Boolean,
        myUserId: String,
        dailyHighlightEnabled: Boolean,
    ): Boolean {
        // Runs before every other rule, so a download-phase status suppresses even errors and
        // owner notifications.
        if (isDownloadPhase(event.newStatus)) return false

        // Unlinkable, status-less info is the daily highlight: only from macOS, and only when enabled.
        if (event.type == EventType.info && event.newStatus == null && event.watchlistItemId == null) {
            // This branch comes before the source and owner checks, so a highlight ignores who
            // owns the household.
            if (event.source != EventSource.macos) return false
            return dailyHighlightEnabled
        }

        // iOS events return here, so an iOS error never reaches the owner rule and does not
        // notify.
        if (event.source == EventSource.ios) {
            // Our own iOS check-in echo doesn't notify.
            if (event.addedByUserId == myUserId) return false
            // Otherwise only a member's `watchlist` check-in notifies.
            return event.newStatus == WatchlistStatus.watchlist
        }

        // Non-owner: organized events, plus this user's own failures.
        if (!isHouseholdOwner) {
            // For a non-owner, failures and errors of other users stay silent.
            return event.newStatus == WatchlistStatus.organized || isOwnProblem(event, myUserId)
        }

        // Household owner: organized, failed, and every error notify.
        val statusWorthy = when (event.newStatus) {
            WatchlistStatus.organized, WatchlistStatus.failed -> true
            else -> false
        }
        // For the owner, an error notifies whatever its status or user, unless it was filtered as
        // download phase above.
        return statusWorthy || event.type == EventType.error
    }

}
