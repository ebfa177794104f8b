/*
 * Holds the parsed fields of one cleaned filename; year, season and episode are kept as strings.
 */
package ai.zallavel.core.rename

data class AICleanupResult(
    val title: String,
    val year: String?,
    val type: String,
    val season: String?,
    val episode: String?,
    val episodeTitle: String?,
    val isSpecial: Boolean,
    val resolution: String?,
)
