package ai.zallavel.core.media.plex

/**
 * Pure indexing step for section scans.
 */
object PlexSectionIndex {
    /**
     * A parsed section's items → `tmdbId → ratingKey`. First item wins on a duplicate tmdb GUID,
     * and items without a ratingKey are skipped.
     */
    fun ratingKeysByTmdbId(metadata: List<Map<String, Any?>>): Map<Int, String> =
        metadata.fold(HashMap<Int, String>()) { acc, item ->
            val ratingKey = item.str("ratingKey")?.takeIf { it.isNotEmpty() } ?: return@fold acc
            // Items without a Guid list add nothing, yet still leave the accumulator unchanged for
            // later items.
            for (guid in item.objects("Guid") ?: emptyList()) {
                val id = guid.str("id")
                if (id != null && id.startsWith("tmdb://")) {
                    // A tmdb GUID whose suffix is not an integer is ignored; putIfAbsent keeps the
                    // earliest ratingKey for each id.
                    id.removePrefix("tmdb://").toIntOrNull()
                        ?.let { tmdbId -> acc.putIfAbsent(tmdbId, ratingKey) }
                }
            }
            acc
        }
}
