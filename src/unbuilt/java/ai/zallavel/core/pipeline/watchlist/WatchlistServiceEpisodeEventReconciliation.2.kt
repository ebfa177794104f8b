package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.tmdb.TMDBClientProtocol

/**
 * Returns the number of episodes in all seasons before [maxSeason] when TMDB numbers
 * [maxSeason] continuously after them (its lowest episode number is above that count),
 * else null.
 *
 * This stays null when the series has no prior episodes, when a season fetch fails, or
 * when the last season's lowest episode number does not exceed the prior episode count,
 * i.e. TMDB numbers each season independently. In that last case [onPerSeason] is called.
 *
 * Decisions are cached per series and max season; failed fetches are not cached.
 */
internal suspend fun continuousNumberingOffset(
    cache: MutableMap<String, Pair<Boolean, Int>>,
    tmdbId: Int,
    maxSeason: Int,
    onPerSeason: () -> Unit = {},
    seasonEpisodeNumbers: suspend (season: Int) -> List<Int>?
): Int? {
    // Keyed by max season as well, so a newly aired season triggers a fresh probe.
    val cacheKey = "$tmdbId:$maxSeason"
    cache[cacheKey]?.let { (continuous, offset) ->
        return if (continuous) offset else null
    }

    // priorOffset stays 0 for a single-season series — correctly null.
    var priorOffset = 0
    for (season in 1 until maxSeason) {
        // One failed season aborts the whole probe before anything is written to the cache.
        priorOffset += seasonEpisodeNumbers(season)?.size ?: return null
    }
    // A season fetch that returned an empty list leaves this at 0 too, so nothing is cached.
    if (priorOffset <= 0) return null

    val lastSeasonNumbers = seasonEpisodeNumbers(maxSeason) ?: return null
    // The list holds non-null Ints, so the filter does nothing; an empty last season gives null
    // here and the series is cached as per-season.
    val firstEpisode = lastSeasonNumbers.filterNotNull().minOrNull()
    // Example: seasons 1 and 2 hold 12 and 13 episodes, so priorOffset is 25; if season 3 starts
    // at 26 it is continuous, if it starts at 1 it is not.
    val continuous = firstEpisode != null && firstEpisode > priorOffset
    // Both outcomes are cached; the offset is stored even for per-season so the pair stays
    // complete, but it is only returned when continuous.
    cache[cacheKey] = continuous to priorOffset
    if (!continuous) onPerSeason()
    return if (continuous) priorOffset else null
}

private suspend fun WatchlistService.continuousNumberingOffset(
    item: WatchlistItem,
    episodes: List<Pair<Int, Int>>
): Int? {
    val client = tmdbClient ?: return null
    if (item.mediaType != MediaType.anime) return null
    val maxSeason = episodes.maxOfOrNull { it.first } ?: return null
    if (maxSeason <= 1) return null
    // Only probe TMDB when some episode from season 2+ carries a local
    // number of 1 or less, which hints at a continuous (anime) scheme.
    if (episodes.none { it.first > 1 && it.second <= 1 }) return null
    return continuousNumberingOffset(
        cache = tmdbNumberingSchemeCache,
        tmdbId = item.tmdbId,
        maxSeason = maxSeason,
        onPerSeason = {
            AppLogger.info(
                "Plex poll: ${item.title} — TMDB uses per-season numbering, skipping continuous offset"
            )
        },
        seasonEpisodeNumbers = { season ->
            // A failed fetch returns null here (not an empty list) so the
            // probe bails instead of caching a decision from incomplete data.
            w2SeasonDetailsOrNull(client, item.tmdbId, season)
                ?.let { it.episodes?.map { ep -> ep.episodeNumber }.orEmpty() }
        }
    )
}
