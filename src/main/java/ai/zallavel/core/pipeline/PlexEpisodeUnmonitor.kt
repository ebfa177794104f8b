package ai.zallavel.core.pipeline

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.media.EpisodeUnmonitor
import ai.zallavel.core.media.jellyfin.JellyfinLibraryService
import ai.zallavel.core.media.plex.PlexService

/**
 * [EpisodeUnmonitor] adapter wiring [unmonitorEpisodesAlreadyInLibrary] to the
 * live Plex / connection / Sonarr services.
 */
class PlexEpisodeUnmonitor(
    private val plexService: () -> PlexService?,
    private val sonarrService: SonarrService,
    private val jellyfinLibrary: () -> JellyfinLibraryService,
    private val connection: () -> SonarrConnection?
) : EpisodeUnmonitor {
    override suspend fun unmonitorEpisodesAlreadyInLibrary(
        title: String, year: Int?, tmdbId: Int, sonarrId: Int
    ) {
        // Without a Sonarr connection nothing is unmonitored and the call returns quietly.
        val conn = connection() ?: return
        // Without a Plex service there is no library to sweep against.
        plexService()?.unmonitorEpisodesAlreadyInLibrary(
            title, year, tmdbId, sonarrId, sonarrService, conn, jellyfinLibrary()
        )
    }
}
