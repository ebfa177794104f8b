/*
 * Sorts pipeline events into feed filter tabs by their new status.
 */
package ai.zallavel.core.pipeline

/** Filter categories for pipeline events. */
enum class ActivityFilter(val rawValue: String) {
  all("All"),
  queued("Queued"),
  downloading("On Its Way"),
  watchable("Watchable");

  fun matches(event: PipelineEvent): Boolean {
    val newStatus = event.newStatus
    // Events without a new status show only under all.
    if (newStatus == null) return this == all

    return when (this) {
      all -> true
      // Statuses not listed in any branch, such as unmatchable, show only under all.
      queued -> newStatus == WatchlistStatus.watchlist || newStatus == WatchlistStatus.requested || newStatus == WatchlistStatus.failed || newStatus == WatchlistStatus.skipped
      downloading -> newStatus == WatchlistStatus.downloading || newStatus == WatchlistStatus.downloaded || newStatus == WatchlistStatus.processing
      watchable -> newStatus == WatchlistStatus.organized || newStatus == WatchlistStatus.unavailable
    }
  }
}
