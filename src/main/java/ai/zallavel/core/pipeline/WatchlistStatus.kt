package ai.zallavel.core.pipeline

import ai.zallavel.core.server.WatchlistStatusWire

/**
 * Where a watchlist item stands in the pipeline. The cases are declared in pipeline order, the
 * same order as [WatchlistStatusWire.all], so [pipelineOrdinal] ranks a later stage higher.
 */
enum class WatchlistStatus(val rawValue: String, val displayName: String) {
    /**
     * Reordering these cases changes pipelineOrdinal and must keep the order of
     * [WatchlistStatusWire.all].
     */
    watchlist("watchlist", "Watchlist"),
    requested("requested", "Requested"),
    downloading("downloading", "Downloading"),
    downloaded("downloaded", "Downloaded"),
    processing("processing", "Processing"),
    organized("organized", "Organized"),
    /**
     * Declared after organized, so failed and every later case outrank an organized copy of the
     * same item.
     */
    failed("failed", "Failed"),
    unmatchable("unmatchable", "Unmatchable"),
    skipped("skipped", "Skipped"),
    unavailable("unavailable", "Unavailable");

    /** Rank in the pipeline: of two copies of an item, the one at the later stage wins. */
    val pipelineOrdinal: Int get() = ordinal

    companion object {
        /** Statuses whose download is still with Radarr or Sonarr. */
        val inFlightWithArr: Set<WatchlistStatus> = setOf(requested, downloading)

        /**
         * Only requested, downloading, downloaded and processing count here; organized and the
         * terminal failure states do not.
         */
        val awaitingImport: Set<WatchlistStatus> = setOf(requested, downloading, downloaded, processing)

        /** Null for null or unrecognised strings; matching is exact and case-sensitive. */
        fun fromRaw(raw: String?): WatchlistStatus? = entries.firstOrNull { it.rawValue == raw }

        /** Never fails: the wire string is made canonical first, so an unknown status is [watchlist]. */
        fun decode(raw: String): WatchlistStatus = fromRaw(WatchlistStatusWire.canonical(raw)) ?: watchlist
    }
}
