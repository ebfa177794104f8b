package ai.zallavel.core.media.jellyfin

/**
 * Per-run accumulator for progress placement. It records the owner's [PlacedItem]s, counts
 * people, saved and unplaceable items, and records failures.
 */
data class JellyfinPlacementCapture(
    var people: Int = 0,
    var saved: Int = 0,
    var unplaceable: Int = 0,
    /** Partially-watched owner items. */
    var ownerInProgress: List<PlacedItem> = emptyList(),
    /** Fully-watched owner items. */
    var ownerPlayed: List<PlacedItem> = emptyList(),
    /** Item names whose sync failed, and why. */
    val failures: MutableList<String> = mutableListOf(),
)
