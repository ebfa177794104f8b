package ai.zallavel.core.media.plex

/** The Sonarr calls the sweep needs. */
interface PlexSonarrSweep {
    /** Loads the series with the given Sonarr id. */
    suspend fun fetchSeries(seriesId: Int): PlexSweepSeries?

    /** Stops monitoring the listed episodes of a series, given as number pairs. */
    suspend fun unmonitorEpisodes(seriesId: Int, numbers: List<Pair<Int, Int>>)
}
