/*
 * Turns each watchlist filter choice into a test on an item's display status, grouping several
 * pipeline statuses under one choice. The companion separates the selectable pills from the cases
 * counted one by one, and parses a choice back from its label.
 */
package ai.zallavel.core.pipeline

enum class WatchlistFilterStatus(val rawValue: String) {
    all("All"),
    queued("Queued"),
    downloading("On Its Way"),
    ready("Watchable"),
    unavailable("Unavailable"),
    ;

    val displayName: String get() = rawValue

    fun matches(
        item: WatchlistItem,
        isInPlexLibrary: Boolean? = null,
        itemKey: (Int) -> String,
    ): Boolean {
        // Matching uses the display status derived with the library flag and key function, not
        // item.status directly.
        val status = item.effectiveDisplayStatus(isInPlexLibrary, itemKey)
        return when (this) {
            all -> true
            queued -> status == WatchlistStatus.watchlist ||
                status == WatchlistStatus.requested ||
                status == WatchlistStatus.failed ||
                status == WatchlistStatus.skipped
            downloading -> status == WatchlistStatus.downloading ||
                status == WatchlistStatus.downloaded ||
                status == WatchlistStatus.processing
            ready -> status == WatchlistStatus.organized
            // Unavailable is counted but is not among the selectable pills.
            unavailable -> status == WatchlistStatus.unavailable ||
                status == WatchlistStatus.unmatchable
        }
    }

    companion object {
        /** Selectable filter pills. */
        val availableCases: List<WatchlistFilterStatus>
            get() = listOf(all, queued, downloading, ready)

        /** Statuses counted one by one; `all` is counted as the total. */
        val countedCases: List<WatchlistFilterStatus> =
            listOf(queued, downloading, ready, unavailable)

        /**
         * Compares against the display label case-sensitively, so a null or unknown label gives
         * null.
         */
        fun fromRaw(raw: String?): WatchlistFilterStatus? =
            entries.firstOrNull { it.rawValue == raw }
    }
}
