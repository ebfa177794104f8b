package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.SonarrConnection
import java.util.Locale

/** Zero-pads [n] to at least two digits. */
internal fun twoDigits(n: Int): String = String.format(Locale.ROOT, "%02d", n)

/**
 * Searches the failed episode (season to episode number) when [episode] is known; falls back
 * to a series-wide search when there is no episode or the episode search didn't go through.
 */
internal suspend fun StatusPollingService.searchAfterFailedDownload(
    sonarrId: Int,
    episode: Pair<Int, Int>?,
    connection: SonarrConnection,
) {
    // Null when episode is null, so no episode search runs then.
    val searched = episode?.let { (season, number) ->
        sonarrService.triggerEpisodeSearch(sonarrId, season, number, connection)
    }
    // Both false and null (no episode) fall back to the series-wide search.
    if (searched != true) sonarrService.triggerSeriesSearch(sonarrId, connection)
}
