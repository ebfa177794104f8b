package ai.zallavel.core.media.jellyfin

/** Identifiers of one Sonarr series. */
data class SonarrSeriesIds(val path: String?, val tmdbId: Int?, val tvdbId: Int)
