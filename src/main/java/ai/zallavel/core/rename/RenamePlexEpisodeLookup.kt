/*
 * Holds a lookup result: a found flag, a nullable rating key, nullable episodes, and an
 * unreachable flag defaulting to false.
 */
package ai.zallavel.core.rename

data class RenamePlexEpisodeLookup(
    val found: Boolean,
    val ratingKey: String?,
    val episodes: List<RenamePlexEpisodeInfo>?,
    val unreachable: Boolean = false,
)
