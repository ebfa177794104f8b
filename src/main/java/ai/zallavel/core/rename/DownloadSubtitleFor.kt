/*
 * Asks the subtitle service to fetch and save a subtitle beside a renamed media file and logs the
 * result. On a miss, it hands the same request to the retry queue, if one is set.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger

import java.io.File

internal suspend fun RenameProcessingService.downloadSubtitleFor(
    subtitles: SubtitleServiceSeam,
    tmdbId: Int,
    season: Int?,
    episode: Int?,
    title: String?,
    mediaFileURL: File,
    lang: String,
) {
    // The title is sent as mediaTitle only when season is null; any request with a season sends
    // null instead, and the retry entry mirrors that rule.
    val savedURL = subtitles.downloadAndSave(
        tmdbId = tmdbId,
        season = season,
        episode = episode,
        mediaTitle = if (season == null) title else null,
        mediaFileURL = mediaFileURL,
        language = lang,
    )
    if (savedURL != null) {
        AppLogger.info("Subtitle downloaded and saved: '${savedURL.name}' " +
            "alongside '${mediaFileURL.name}'")
    } else {
        AppLogger.debug("Subtitle auto-download: no subtitle file saved for '$title' " +
            "(TMDB $tmdbId, lang: $lang)")
        // Queue for automatic retry.
        subtitleRetryQueue?.recordMiss(
            path = mediaFileURL.path,
            tmdbId = tmdbId,
            season = season,
            episode = episode,
            mediaTitle = if (season == null) title else null,
            language = lang,
        )
    }
}
