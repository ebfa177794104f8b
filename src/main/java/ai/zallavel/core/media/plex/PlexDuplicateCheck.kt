package ai.zallavel.core.media.plex

/** A duplicate-identification result against the linked library. */
data class PlexDuplicateCheck(
    val title: String,
    val year: Int?,
    val existsInPlex: Boolean,
    val plexItemId: String?,
)
