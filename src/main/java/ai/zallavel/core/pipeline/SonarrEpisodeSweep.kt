/*
 * Adapts a Plex service to the general library sweep by wrapping the Sonarr service and connection
 * in a SonarrPlexSweep and passing two of the connection's settings on as unmonitor rules; title,
 * year and ids go through unchanged.
 */
package ai.zallavel.core.pipeline

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.media.jellyfin.JellyfinLibraryService
import ai.zallavel.core.media.plex.PlexService

/**
 * The Plex-backed form: sweeps through Sonarr, taking the unmonitor toggles from [connection].
 */
suspend fun PlexService.unmonitorEpisodesAlreadyInLibrary(
    title: String,
    year: Int?,
    tmdbId: Int,
    sonarrId: Int,
    sonarrService: SonarrService,
    connection: SonarrConnection,
    jellyfinLibrary: JellyfinLibraryService,
) {
    // Calls the overload that takes a sweep: unmonitorAfterPlex drives the absent-from-Plex rule,
    // and upgradeExistingFiles drives the library-only rule.
    unmonitorEpisodesAlreadyInLibrary(
        title = title,
        year = year,
        tmdbId = tmdbId,
        sonarrId = sonarrId,
        sweep = SonarrPlexSweep(sonarrService, connection),
        unmonitorWhenAbsentFromPlex = connection.unmonitorAfterPlex,
        unmonitorWhenLibraryOnly = connection.upgradeExistingFiles,
        jellyfinLibrary = jellyfinLibrary,
    )
}
