package ai.zallavel.core.pipeline

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.media.plex.PlexSonarrSweep
import ai.zallavel.core.media.plex.PlexSweepSeries

/**
 * Binds the [PlexSonarrSweep] port to [SonarrService] over one resolved
 * connection. Pure delegation: it only adapts the Sonarr series shape to the
 * sweep's slim one and forwards the episode unmonitor edits.
 */
class SonarrPlexSweep(
    private val sonarrService: SonarrService,
    private val connection: SonarrConnection,
) : PlexSonarrSweep {

    override suspend fun fetchSeries(seriesId: Int): PlexSweepSeries {
        val s = sonarrService.fetchSeries(seriesId, connection)
        // Only path and the two external ids cross over; every other Sonarr field is dropped here.
        return PlexSweepSeries(path = s.path, tvdbId = s.tvdbId, tmdbId = s.tmdbId)
    }

    override suspend fun unmonitorEpisodes(seriesId: Int, numbers: List<Pair<Int, Int>>) {
        // Each pair is forwarded as given, and the call always uses the connection this sweep was
        // built with.
        sonarrService.unmonitorEpisodes(seriesId, numbers, connection)
    }
}
