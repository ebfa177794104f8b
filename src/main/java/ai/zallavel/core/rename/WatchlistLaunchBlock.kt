package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * For each watchlist entry, launches an episode load when Sonarr has no cached episodes for its
 * show, and always launches a refresh.
 */
internal class WatchlistLaunchBlock(
    private val engine: AppRenamerEngine,
    private val sonarrConnected: Boolean,
    private val uniqueWatchlistItems: LinkedHashMap<UUID, RenameWatchlistItem>,
    private val sonarrConnection: RenameSonarrConnection,
) {
    operator fun invoke(scope: CoroutineScope) {
        val sonarr = engine.sonarrService
        // With no Sonarr connection or service, episode loading is skipped but refreshes still run
        // below.
        if (sonarrConnected && sonarr != null) {
            for (item in uniqueWatchlistItems.values) {
                val showId = item.sonarrId
                // Only series and anime with a Sonarr id and no cached episodes get a load, so
                // entries already cached cost no request.
                if (showId != null &&
                    (item.mediaType == MediaType.series || item.mediaType == MediaType.anime) &&
                    engine.sonarrEpisodeCache[showId] == null
                ) {
                    scope.launch {
                        loadMissingSonarrEpisodes(
                            engine,
                            showId,
                            item,
                            sonarr,
                            sonarrConnection
                        )
                    }
                }
            }
        }
        // Refreshes are launched separately, so they do not wait on episode loads.
        for (item in uniqueWatchlistItems.values) {
            scope.launch { refreshWatchlistItem(item, engine) }
        }
    }
}

/**
 * Loads a show's Sonarr episode list into the engine's cache, where bypass matching checks a
 * file's episode number against it. A failed load leaves the cache empty for the next batch.
 */
internal suspend fun loadMissingSonarrEpisodes(
    engine: AppRenamerEngine,
    showId: Int,
    item: RenameWatchlistItem,
    sonarr: SonarrServiceSeam,
    sonarrConnection: RenameSonarrConnection,
) {
    val episodes = tryOrNull { FetchEpisodesBlock(sonarr, showId, sonarrConnection)() } ?: return
    engine.sonarrEpisodeCache[showId] = episodes
    AppLogger.debug("Loaded ${episodes.size} Sonarr episodes for '${item.title}'")
}

/**
 * Fetches a watched series' TMDB seasons into the engine's season cache, so episode titles for
 * its files are found without a request per file. Movies and cached series need nothing.
 */
internal suspend fun refreshWatchlistItem(item: RenameWatchlistItem, engine: AppRenamerEngine) {
    if (item.mediaType == MediaType.movie || engine.seasonDetailsCache[item.tmdbId] != null) return
    val details = tryOrNull { engine.tmdb.tvDetails(item.tmdbId, "en-US") } ?: return
    val seasons = details.seasons.orEmpty().mapNotNull { season ->
        val number = season.seasonNumber ?: return@mapNotNull null
        tryOrNull { engine.tmdb.seasonDetails(item.tmdbId, number, "en-US") }
    }
    if (seasons.isNotEmpty()) engine.seasonDetailsCache[item.tmdbId] = seasons
}
