package ai.zallavel.core.viewmodels

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.server.PipelineEventRecord
import ai.zallavel.core.server.PipelineEventServerClient
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * The season screen's pipeline events, read from the household's event log on the backend. A read
 * that fails comes back null, as [SeasonPipelineEventSource] asks, so it stays apart from an empty
 * log.
 */
class ServerSeasonPipelineEvents(
    private val client: PipelineEventServerClient,
    /** Whose events are read: the user ids of the household. */
    private val householdUserIds: () -> Collection<String>,
) : SeasonPipelineEventSource {
    override suspend fun fetchForWatchlistItem(itemId: String): List<SeasonPipelineEvent>? =
        read("item $itemId") { client.fetchForWatchlistItem(householdUserIds(), itemId) }

    override suspend fun fetchByTmdbId(tmdbId: Int): List<SeasonPipelineEvent>? =
        read("TMDB $tmdbId") { client.fetchByTmdbId(householdUserIds(), tmdbId) }

    private suspend fun read(what: String, fetch: suspend () -> List<PipelineEventRecord>): List<SeasonPipelineEvent>? =
        try {
            // The mapping runs inside the try, so a record that fails to convert also makes the
            // whole read null.
            fetch().map(::event)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Season detail: pipeline events for $what could not be read: ${e.message ?: e}")
            null
        }

    companion object {
        /**
         * The phase a status change puts an episode in: organized is in the library, unavailable
         * has left it, and a status still awaiting import is on its way.
         */
        fun phase(newStatus: String?): SeasonEventPhase {
            val status = WatchlistStatus.fromRaw(newStatus)
            return when {
                // Organized and unavailable are checked before the awaiting-import set, so they
                // win should a status be in both.
                status == WatchlistStatus.organized -> SeasonEventPhase.ORGANIZED
                status == WatchlistStatus.unavailable -> SeasonEventPhase.UNAVAILABLE
                status in WatchlistStatus.awaitingImport -> SeasonEventPhase.IN_FLIGHT
                else -> SeasonEventPhase.OTHER
            }
        }

        fun event(record: PipelineEventRecord): SeasonPipelineEvent = SeasonPipelineEvent(
            id = record.id,
            timestamp = Instant.ofEpochMilli((record.timestamp * MILLIS_PER_SECOND).toLong()),
            episodeTag = record.episodeTag,
            tmdbEpisodeTag = record.tmdbEpisodeTag,
            phase = phase(record.newStatus),
            plexRatingKey = record.plexRatingKey,
            viewCount = record.viewCount,
        )

        private const val MILLIS_PER_SECOND = 1000.0
    }
}
