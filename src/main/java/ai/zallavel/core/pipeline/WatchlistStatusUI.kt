package ai.zallavel.core.pipeline

import java.util.UUID

/**
 * Color role for this status. Search override is applied by the caller via SearchingStateManager.
 */
val WatchlistStatus.colorRole: WatchlistStatusColorRole
    get() = when (this) {
        // failed and skipped share the queued color, so they are indistinguishable from a plain
        // watchlist entry without the searching override.
        WatchlistStatus.watchlist, WatchlistStatus.requested,
        WatchlistStatus.failed, WatchlistStatus.skipped -> WatchlistStatusColorRole.statusQueued
        // downloaded stays in the processing group because organizing has not finished; only
        // organized gets its own role.
        WatchlistStatus.downloading, WatchlistStatus.downloaded,
        WatchlistStatus.processing -> WatchlistStatusColorRole.statusProcessing
        WatchlistStatus.organized -> WatchlistStatusColorRole.statusOrganized
        WatchlistStatus.unmatchable, WatchlistStatus.unavailable -> WatchlistStatusColorRole.gray
    }

/**
 * SF Symbol-style icon name for this status.
 */
val WatchlistStatus.iconName: String
    get() = when (this) {
        WatchlistStatus.watchlist, WatchlistStatus.requested,
        WatchlistStatus.failed, WatchlistStatus.skipped -> "clock"
        WatchlistStatus.downloading, WatchlistStatus.downloaded,
        WatchlistStatus.processing -> "arrow.down.circle"
        WatchlistStatus.organized -> "checkmark.seal.fill"
        // unmatchable and unavailable share the gray color and the "Unavailable" text but keep
        // different icons.
        WatchlistStatus.unmatchable -> "exclamationmark.triangle"
        WatchlistStatus.unavailable -> "minus.circle"
    }

/**
 * Display text. Search override is applied by the caller via SearchingStateManager.
 */
val WatchlistStatus.displayText: String
    get() = when (this) {
        WatchlistStatus.watchlist, WatchlistStatus.requested,
        WatchlistStatus.failed, WatchlistStatus.skipped -> "Queued"
        WatchlistStatus.downloading, WatchlistStatus.downloaded,
        WatchlistStatus.processing -> "On Its Way"
        WatchlistStatus.organized -> "Watchable"
        WatchlistStatus.unmatchable, WatchlistStatus.unavailable -> "Unavailable"
    }

/**
 * Whether this status should show an animated indicator.
 */
val WatchlistStatus.isAnimated: Boolean
    get() = this == WatchlistStatus.downloading || this == WatchlistStatus.downloaded ||
            this == WatchlistStatus.processing

// MARK: - Searching override

/**
 * Display text, accounting for user-requested searching state.
 */
fun WatchlistStatus.displayText(itemId: UUID, searching: SearchingStateManager): String =
    if (searching.shouldShowSearching(itemId, this)) "Searching" else displayText

/**
 * Icon name, accounting for user-requested searching state.
 */
fun WatchlistStatus.iconName(itemId: UUID, searching: SearchingStateManager): String =
    if (searching.shouldShowSearching(itemId, this)) "magnifyingglass" else iconName

/**
 * Color role, accounting for user-requested searching state.
 */
fun WatchlistStatus.colorRole(itemId: UUID, searching: SearchingStateManager): WatchlistStatusColorRole =
    if (searching.shouldShowSearching(itemId, this)) WatchlistStatusColorRole.searching
    else colorRole

/**
 * Whether this status should show an animated indicator, accounting for searching state.
 */
fun WatchlistStatus.isAnimated(itemId: UUID, searching: SearchingStateManager): Boolean =
    if (searching.shouldShowSearching(itemId, this)) true else isAnimated

// MARK: - Effective display status (ghost detection)

/**
 * The real display status for this item, reconciling the queue status with
 * Plex library membership and local evidence.
 *
 * Local ghost: queue status is .organized, but Plex reports the item is not in
 * the library and it isn't downloaded in Plex. [effectiveDisplayStatus] returns
 * .requested instead of showing "Watchable".
 *
 * Plex ghost: the queue says "not organized", but either the item is downloaded
 * in Plex and [itemKey] returns a non-null key for its tmdbId, or Plex confirms
 * membership while the queue status is still before .organized. In that case
 * the status is shown as .organized.
 *
 * [isInPlexLibrary] should be the value of `isInPlexLibrary[tmdbId]`:
 * - `true`  — confirmed in Plex library
 * - `false` — confirmed removed from Plex library
 * - `null`  — not yet known
 *
 * [itemKey] should be a closure that returns the key for a given tmdbId, or
 * null if none is known.
 */
fun WatchlistItem.effectiveDisplayStatus(
    isInPlexLibrary: Boolean?,
    itemKey: (Int) -> String?,
): WatchlistStatus {
    // `unavailable` is never overridden by any other signal.
    if (status == WatchlistStatus.unavailable) return WatchlistStatus.unavailable

    // A null isInPlexLibrary (not yet known) never triggers this downgrade; only a confirmed false
    // does.
    if (
        status == WatchlistStatus.organized &&
        isInPlexLibrary == false &&
        !isDownloadedInPlex
    ) {
        // Local ghost: row says organized, but Plex reports it missing and it
        // isn't downloaded in Plex.
        return WatchlistStatus.requested
    }

    // Runs only after the local-ghost check, so an organized row reported missing by Plex never
    // reaches here and is never re-promoted.
    if (status != WatchlistStatus.organized) {
        // Plex ghost: trust the Plex/local evidence over the lagging queue status.
        val confirmedInLibrary = isDownloadedInPlex && itemKey(tmdbId) != null
        // Statuses at or after organized in pipelineOrdinal order, such as unmatchable if it sorts
        // later, are not promoted by Plex membership alone.
        val plexNudgeAhead     = isInPlexLibrary == true && status.pipelineOrdinal < WatchlistStatus.organized.pipelineOrdinal
        if (confirmedInLibrary || plexNudgeAhead) return WatchlistStatus.organized
    }

    // Falls through unchanged when no signal disagrees, including organized items that Plex
    // confirms or has not reported yet.
    return status
}
