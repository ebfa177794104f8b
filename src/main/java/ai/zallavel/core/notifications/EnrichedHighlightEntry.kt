package ai.zallavel.core.notifications

import ai.zallavel.core.server.RenameHistoryEntry

/** A RenameHistoryEntry enriched with metadata. */
data class EnrichedHighlightEntry(
    /** The original history entry. */
    val historyEntry: RenameHistoryEntry,
    /** Genre names, e.g. ["Drama", "Thriller"]. */
    val genres: List<String>,
    /** Vote average. */
    val voteAverage: Double,
    /** Display title. */
    val title: String,
)
