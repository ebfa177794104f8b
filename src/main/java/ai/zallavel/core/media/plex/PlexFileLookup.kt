package ai.zallavel.core.media.plex

/**
 * Pure ratingKey resolution.
 *
 * Matches on the basename of `Media[].Part[].file`, not on the metadata title.
 */
object PlexFileLookup {

    /**
     * Picks the `ratingKey` (or `grandparentRatingKey`) of the item in [metadata]
     * whose `Media[].Part[].file` last path component equals [fileName].
     * Null if no match.
     */
    fun ratingKey(
        metadata: List<Map<String, Any?>>,
        fileName: String,
        keyField: String = "ratingKey",
    ): String? {
        for (meta in metadata) {
            val value = meta.str(keyField)
            // A blank or absent key skips the item even when its file would match, so a later item
            // can win.
            val id = if (!value.isNullOrEmpty()) value else continue
            for (medium in meta.objects("Media").orEmpty()) {
                for (part in medium.objects("Part").orEmpty()) {
                    val file = part.str("file") ?: continue
                    // Only the last path component is compared, so two parts with the same
                    // basename in different folders resolve to the first item listed.
                    if (lastPathComponent(file) == fileName) return id
                }
            }
        }
        // Null means nothing matched.
        return null
    }
}
