package ai.zallavel.core.rename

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
