package ai.zallavel.core.rename

import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBSeasonDetails
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AppRenamerEngine(
    internal val tmdb: TMDBClientProtocol,
    internal val openAI: OpenAIClientProtocol,
    internal val settings: SettingsStore,
    internal val sonarrService: SonarrServiceSeam? = null,
    internal val radarrService: RadarrServiceSeam? = null,
    internal val watchlistService: WatchlistServiceSeam? = null,
    internal val mediaProbe: MediaAssetProbe,
    internal val arrConnections: ArrConnectionSettingsSeam? = null,
    internal val downloadCompletionLedger: DownloadCompletionLedgerSeam? = null,
    internal val fileTrasher: FileTrasher? = null,
) {
    data class TMDBEpisodeIndexEntry(
        val flatEpisode: Int,
        val season: Int?,
        val episode: Int?,
        val title: String?,
    )

    data class EpisodeMatchResult(
        val title: String,
        val runtime: Int?,
        val overview: String?,
        val seasonNumber: Int?,
        val episodeNumber: Int?,
    )

    data class LocalEpisodeParse(
        val season: Int?,
        val episode: Int?,
        val endEpisode: Int?,
        val absoluteEpisode: Int?,
        val absoluteEndEpisode: Int?,
        val airDate: String?,
    )

    // Single-threaded dispatcher so engine state is only touched from one coroutine at a time.
    internal val engineDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope and its sibling
     * jobs.
     */
    internal val scope = CoroutineScope(SupervisorJob() + engineDispatcher)

    /**
     * Holds at most 500 file results; the LRU drops the least recently used entry beyond that.
     */
    internal var fileCache = LRUCache<String, ai.zallavel.core.rename.RenamerResult>(capacity = 500)
    internal var seasonDetailsCache = LRUCache<Int, List<TMDBSeasonDetails>>(capacity = 100)
    internal var episodeIndexCache = LRUCache<Int, List<TMDBEpisodeIndexEntry>>(capacity = 100)
    internal val edgeCallMemo = EdgeCallMemo()
    internal var sonarrEpisodeCache = LRUCache<Int, List<RenameSonarrFullEpisode>>(capacity = 100)
    /**
     * Plain map with no capacity bound, unlike the LRU caches, so it grows with every file probed.
     */
    internal var fileDurationCache = mutableMapOf<File, Double>()

    internal var sourceTitleToWatchlistItem: MutableMap<String, RenameWatchlistItem?> = mutableMapOf()
    /**
     * Starts at the epoch so the first lookup always treats the source-title map as stale and
     * rebuilds it.
     */
    private var sourceTitleCacheDate: Instant = DISTANT_PAST

    val tmdbClient: TMDBClientProtocol
        get() = tmdb

    companion object {
        /**
         * Seconds a populated source-title map stays valid before it is rebuilt.
         */
        const val sourceTitleCacheTTL = 120.0
        /**
         * Shorter lifetime for an empty map, so a run that found no watchlist titles is retried
         * sooner.
         */
        const val sourceTitleEmptyCacheTTL = 20.0
        private const val HTTP_TOO_MANY_REQUESTS = 429
        private const val HTTP_SERVER_ERROR = 500
        private val DISTANT_PAST: Instant = Instant.EPOCH
        /**
         * Number of items sent together in one OpenAI request.
         */
        const val AI_BATCH_SIZE = 10
    }

}
