package ai.zallavel.core.rename

import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBEpisode

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Collects every episode of the listed seasons in list order; an empty list or a failed fetch
 * yields no episodes.
 */
internal class AllSeasonEpisodes(private val tmdbSeasons: List<Int>, private val tmdb: TMDBClientProtocol, private val seriesId: Int) {
    // Seasons are fetched in parallel; a season that fails to load contributes no episodes.
    suspend fun fetch(): List<TMDBEpisode> = coroutineScope {
        // Keeps season order, so episodes stay grouped by season in the order given.
        tmdbSeasons.map { seasonNumber ->
            async { tryOrNull { tmdb.seasonDetails(seriesId, seasonNumber, "en-US") }?.episodes ?: emptyList() }
        }.awaitAll().flatten()
    }
}
