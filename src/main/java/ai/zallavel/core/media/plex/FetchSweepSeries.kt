package ai.zallavel.core.media.plex

/**
 * Returns null when Sonarr gives no series for the id.
 */
private suspend fun fetchSweepSeries(
    sonarr: PlexSonarrSweep,
    sonarrId: Int,
): PlexSweepSeries? = sonarr.fetchSeries(sonarrId)
