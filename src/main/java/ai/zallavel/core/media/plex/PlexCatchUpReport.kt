package ai.zallavel.core.media.plex

import ai.zallavel.core.media.jellyfin.PlacedItem
import ai.zallavel.core.media.jellyfin.PlacementTally

data class PlexCatchUpReport(
    val watched: PlacementTally = PlacementTally(),
    val positions: PlacementTally = PlacementTally(),
    /** Why Plex could not be updated at all, if it couldn't. */
    val failure: String? = null,
    /** Writes that failed and were kept to be tried again. */
    val retryPlayed: List<PlacedItem> = emptyList(),
    val retryInProgress: List<PlacedItem> = emptyList(),
) {
    /** Plain-language summary of the pass, one sentence per line. */
    val lines: List<String>
        get() {
            // A failure replaces the whole summary; the tallies are not reported.
            failure?.let {
                return listOf("Plex could not be updated from Jellyfin ($it). It will try again.")
            }
            val lines = mutableListOf(
                "Watched in Jellyfin and now marked watched in Plex: ${watched.moved} " +
                    "(${watched.alreadyThere} already were).",
                "Where you stopped in Jellyfin, now placed in Plex: ${positions.moved} " +
                    "(${positions.alreadyThere} already had a later place).",
            )
            // Both tallies are added into one line, e.g. 2 unmatched watched plus 3 unmatched
            // positions reads "5 items".
            val unmatched = watched.unmatched + positions.unmatched
            if (unmatched > 0) {
                lines += "No matching title in Plex for $unmatched items, so nothing was written for them."
            }
            val failed = watched.failed + positions.failed
            // This line is only added when something failed, so a clean pass gives just two lines.
            if (failed > 0) lines += "Plex refused $failed updates. They will be tried again."
            return lines
        }
}
