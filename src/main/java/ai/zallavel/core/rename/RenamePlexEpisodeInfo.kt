/*
 * Exposes season and episode numbers, plus an optional rating key.
 */
package ai.zallavel.core.rename

interface RenamePlexEpisodeInfo {
    val seasonNumber: Int
    val episodeNumber: Int
    val ratingKey: String?
}
