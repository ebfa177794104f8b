package ai.zallavel.core.media.jellyfin

/**
 * Minimal seam over the Sonarr series lookup.
 */
interface SonarrService {
    /**
     * Every series in the Sonarr library, with the `path`/`tmdbId`/`tvdbId`
     * fields.
     */
    suspend fun fetchAllSeries(): List<SonarrSeriesIds>
}
