package ai.zallavel.core.media.plex

/**
 * The facts the Plex missing-attribute sweep needs about one indexed show:
 * its path and its TVDB and TMDB ids, each possibly absent.
 */
data class PlexSweepSeries(val path: String?, val tvdbId: Int?, val tmdbId: Int?)
