/*
 * Value type pairing a series title with its TMDB id; equality compares both.
 */
package ai.zallavel.core.subtitles

data class SubtitleWatchlistSeries(val title: String, val tmdbId: Int)
