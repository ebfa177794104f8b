/*
 * Carries title counts keyed by each status filter and each media-type filter.
 */
package ai.zallavel.core.pipeline

data class WatchlistFilterCounts(
    val status: Map<WatchlistFilterStatus, Int>,
    val type: Map<CategoryMediaFilter, Int>,
)
