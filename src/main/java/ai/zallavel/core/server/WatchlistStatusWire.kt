package ai.zallavel.core.server

object WatchlistStatusWire {
    /**
     * Every status the server may report, as its wire string. An unmapped status falls back to
     * `"watchlist"` in [canonical].
     */
    val all: List<String> = listOf(
        "watchlist",
        "requested",
        "downloading",
        "downloaded",
        "processing",
        "organized",
        "failed",
        "unmatchable",
        "skipped",
        "unavailable",
    )

    /**
     * Never throws. Any string outside [all] other than the two local names maps to "watchlist",
     * so the result is always a member of [all].
     */
    fun canonical(raw: String): String = when (raw) {
        in all -> raw
        // Local-only status names mapped onto their wire equivalents.
        "pending" -> "watchlist"
        "sentToServer" -> "requested"
        else -> "watchlist"
    }

    val mediaTypes: Set<String> = setOf("movie", "series", "anime")
}
