/*
 * Lists the watchlist status color roles, each carrying the raw string it is parsed from.
 */
package ai.zallavel.core.pipeline

/**
 * Semantic color roles for watchlist status — before theme resolution.
 */
enum class WatchlistStatusColorRole(val rawValue: String) {
    statusQueued("statusQueued"),
    statusProcessing("statusProcessing"),
    statusOrganized("statusOrganized"),
    gray("gray"),
    searching("searching");

    companion object {
        fun fromRaw(raw: String?): WatchlistStatusColorRole? {
            // Exact, case-sensitive match; null or unknown strings yield null.
            return entries.firstOrNull { it.rawValue == raw }
        }
    }
}
