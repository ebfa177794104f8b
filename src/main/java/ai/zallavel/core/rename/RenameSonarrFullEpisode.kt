package ai.zallavel.core.rename

/** Full Sonarr episode: numbering, title and air date. */
interface RenameSonarrFullEpisode {
    val seasonNumber: Int
    val episodeNumber: Int
    /**
     * Null when the episode carries no absolute number.
     */
    val absoluteEpisodeNumber: Int?
    val title: String?
    val airDateUtc: String?
}
