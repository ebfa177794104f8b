/*
 * Numbering, title and download id of an episode matched from Sonarr history.
 */
package ai.zallavel.core.rename

interface RenameSonarrHistoryEpisodeMatch {
    val seasonNumber: Int
    val episodeNumber: Int
    val episodeTitle: String?
    val downloadId: String?
}
