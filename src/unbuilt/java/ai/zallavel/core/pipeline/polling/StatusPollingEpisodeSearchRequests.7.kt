package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrFullEpisode
import ai.zallavel.core.pipeline.EpisodeSearchOutcome
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * After an episode search, wait for Sonarr to finish and determine which episodes
 * still lack a grab record. Returns null if the search has not run before the deadline.
 */
internal suspend fun StatusPollingService.ungrabbedAfterSearch(
    sonarrId: Int,
    episodeIds: List<Int>,
    startedAt: Instant,
    connection: SonarrConnection,
): List<SonarrFullEpisode>? {
    val deadline = startedAt.plusSeconds(30 * 60)
    var episodes: List<SonarrFullEpisode>
    while (true) {
        episodes = episodeIds.map { episodeId ->
            sonarrService.fetchEpisode(episodeId, connection)
        }
        val stillNeedDownload = episodes.filterNot { it.hasFile == true }
        if (stillNeedDownload.isEmpty()) return emptyList()
        val allSearched = stillNeedDownload.all { episode ->
            EpisodeSearchOutcome.searchHasRun(episode.lastSearchTime, startedAt)
        }
        if (allSearched) break
        // The 30-minute deadline counts from startedAt, not from entry, but at least one poll
        // always runs.
        if (!now().isBefore(deadline)) return null
        delay(20_000L)
    }
    // Give Sonarr time to push any grabs into its queue.
    delay(45_000L)
    val queueAfter = try {
        sonarrService.fetchQueueSnapshot(connection)
    } catch (e: Exception) {
        // A failed queue fetch is tolerated and every remaining episode falls back to the
        // grab-history check; cancellation is rethrown so it still stops the coroutine.
        rethrowIfCancellation(e)
        null
    }
    val queuedEpisodeIds = queueAfter?.items.orEmpty().mapNotNull { it.episodeId }.toSet()
    val ungrabbed = mutableListOf<SonarrFullEpisode>()
    // The hasFile values come from the last poll, taken before the 45-second wait.
    for (episode in episodes) {
        if (episode.hasFile == true || queuedEpisodeIds.contains(episode.id)) continue
        // History is queried only when neither a file nor a queue entry already shows a grab.
        if (sonarrService.hasGrab(sonarrId, episode.id, startedAt, connection)) continue
        ungrabbed.add(episode)
    }
    return ungrabbed
}
