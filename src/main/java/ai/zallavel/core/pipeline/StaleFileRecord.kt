package ai.zallavel.core.pipeline

import ai.zallavel.core.arr.SonarrRelease

/**
 * Detection of a stale Sonarr episode-file record: Sonarr still reports a
 * file for the episode while Plex, which has the show, lists no such episode
 * and nothing has arrived since the announcement.
 */
object StaleFileRecord {
    /**
     * True when Sonarr claims a file with a positive record id, Plex found
     * the show but not the episode, and the announced file has not arrived.
     */
    fun blocksRequest(
        sonarrHasFile: Boolean,
        fileRecordId: Int?,
        plexShowFound: Boolean,
        plexHasEpisode: Boolean,
        announcedArrived: Boolean,
    ): Boolean =
        sonarrHasFile && (fileRecordId ?: 0) > 0 && plexShowFound &&
            !plexHasEpisode && !announcedArrived

    /**
     * The first single-episode release rejected only because of an existing
     * file, with a usable guid and indexer, or null when none qualifies.
     */
    fun pickRelease(releases: List<SonarrRelease>): SonarrRelease? =
        releases.firstOrNull { release ->
            !release.fullSeason &&
                release.rejectionReasons.isNotEmpty() &&
                release.rejectionReasons.all { it.startsWith("Existing file") } &&
                !release.guid.isNullOrEmpty() && release.indexerId != null
        }
}
