package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.pipeline.EpisodeSearchOutcome

// Looks up the interactive Sonarr releases for an episode, reusing an earlier search of the
// same episode when one is given, and turns them into an unfulfilled-search reason.
internal suspend fun StatusPollingService.searchOutcomeReason(
    tag: String,
    episodeId: Int,
    reusing: StatusPollingService.SeasonPackOutcome.EpisodeSearch? = null,
    connection: SonarrConnection,
): String {
    // A given search is reused only when its episode matches; otherwise the releases are fetched
    // again from Sonarr.
    val releases = if (reusing != null && reusing.episodeId == episodeId) {
        reusing.releases
    } else {
        sonarrService.fetchInteractiveReleasesByEpisode(episodeId, connection)
    }
    return EpisodeSearchOutcome.unfulfilledReason(
        tag = tag,
        releases = releases.map {
            // Only each release's rejected flag and rejection reasons are passed on.
            EpisodeSearchOutcome.Release(it.rejected, it.rejectionReasons)
        },
    )
}
