package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.OrgoNetworkException
import ai.zallavel.core.net.ServerRetryException
import ai.zallavel.core.tmdb.TMDBError
import ai.zallavel.core.tmdb.TMDBSeasonDetails
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

class AppRenamerEngine internal constructor(
    private val openAI: OpenAIClientProtocol,
    private val engineDispatcher: CoroutineDispatcher,
) {
    companion object {
        /**
         * Used as the initial cache date, so the first age check always finds the title map
         * expired.
         */
        internal val DISTANT_PAST: Instant = Instant.parse("0001-01-01T00:00:00Z")

        // An empty title map expires sooner than a filled one.
        internal fun sourceTitleCacheExpired(ageSeconds: Double, isEmpty: Boolean): Boolean {
            // Example: an empty map fetched 25 seconds ago is expired, while a filled one stays
            // valid until it is 120 seconds old.
            val expirySeconds = if (isEmpty) 20.0 else 120.0
            return ageSeconds >= expirySeconds
        }

        // TMDB rate limits and server errors count as network failures; other TMDB errors don't.
        internal fun isNetworkClassFailure(error: Throwable): Boolean {
            if (error is TMDBError.RequestFailed) {
                // Only 5xx and 429 count as network failures; a 404 or other 4xx stays a TMDB
                // error.
                return error.statusCode >= 500 || error.statusCode == 429
            }
            return error is OrgoNetworkException || error is ServerRetryException || error is IOException
        }
    }

    private var sourceTitleToWatchlistItem: Map<String, RenameWatchlistItem> = emptyMap() // Maps source title → RenameWatchlistItem
    internal var sourceTitleCacheDate: Instant = DISTANT_PAST // Tracks when sourceTitleToWatchlistItem was last populated

    private var fileCache: LRUCache<String, RenamerResult> = LRUCache(10_000)
    private var seasonDetailsCache: LRUCache<Int, List<TMDBSeasonDetails>> = LRUCache(1_000)
    private var episodeIndexCache: LRUCache<Int, List<TMDBEpisodeIndexEntry>> = LRUCache(1_000)
    private val edgeCallMemo: EdgeCallMemo = EdgeCallMemo()
    private var sonarrEpisodeCache: LRUCache<Int, List<RenameSonarrFullEpisode>> = LRUCache(1_000)
    private var fileDurationCache: MutableMap<File, Double> = mutableMapOf()


    // MARK: - Cache Eviction

    suspend fun clearInMemoryCache() {
        fileCache.removeAll()
        seasonDetailsCache.removeAll()
        episodeIndexCache.removeAll()
        edgeCallMemo.removeAll()
        sourceTitleToWatchlistItem = mutableMapOf()
        sonarrEpisodeCache.removeAll()
        fileDurationCache = mutableMapOf()
        AppLogger.info("In-memory file and season details cache cleared.")
    }

    suspend fun clearCacheForSeries(tmdbId: Int, title: String) {
        // The keys are copied into a list before filtering, so entries can be removed while
        // iterating without touching the live key set.
        val keysToRemove = fileCache.keys.toList().filter { filename ->
            val cachedResult = fileCache[filename] ?: return@filter false
            cachedResult.chosenMatch.id == tmdbId
        }
        for (key in keysToRemove) {
            fileCache.removeValue(key)
        }
        seasonDetailsCache.removeValue(tmdbId)
        episodeIndexCache.removeValue(tmdbId)
        // The whole memo is cleared because its entries are not keyed by TMDB id.
        edgeCallMemo.removeAll()
        if (keysToRemove.isNotEmpty()) {
            AppLogger.info("Cleared ${keysToRemove.size} in-memory cache entries for series '$title' (TMDB ID: $tmdbId).")
        }
    }

    fun process(files: List<RenamerInputFile>): Flow<RenamerStreamItem> =
        channelFlow { processBlock(files, this) }.buffer(Channel.UNLIMITED).flowOn(engineDispatcher)

    // Normalizes a chunk of names in one AI call; an empty map sends the caller back to per-file requests.
    internal suspend fun normalizeChunk(sanitizedNames: List<String>): Map<String, AINormalizationResult> {
        val unique = sanitizedNames.distinct()
        // Fewer than two distinct names returns an empty map, so the caller handles a lone file
        // with a per-file request instead of a batch call.
        if (unique.size < 2) return emptyMap()
        return try {
            // The first result for a name wins
            val wanted = unique.toSet()
            buildMap {
                for (result in openAI.classifyAndNormalize(unique)) {
                    // Results for names that were never sent are dropped, and a repeated input
                    // name keeps only its first result.
                    if (result.inputFilename in wanted) putIfAbsent(result.inputFilename, result)
                }
            }
        } catch (e: CancellationException) {
            throw e   // cancellation must propagate
        } catch (e: Exception) {
            AppLogger.warning("AI chunk of ${unique.size} files failed: ${e.description}. Asking per file.")
            emptyMap()
        }
    }

    internal suspend fun processNormalizedFile(normalizedInfo: AINormalizationResult, url: File, scopeURL: File): RenamerResult {
        val filename = url.name
        AppLogger.debug("--- Starting final processing for: $filename ---")
        val parsedInfo = convertAIResultToParsedInfo(aiDetails = normalizedInfo, originalFilename = filename)
        // TVDB id of the first watchlist item whose title appears in the file name
        val tvdbIdForScoring: Int? = run {
            val nameWithoutExt = filename.deletingPathExtension().lowercase(Locale.ROOT)
            // Map iteration order decides which item wins when several titles appear in the name.
            for ((_, item) in sourceTitleToWatchlistItem) {
                if (nameWithoutExt.contains(item.title.lowercase(Locale.ROOT))) return@run item.tvdbId
            }
            null
        }

        val (chosenMatch, rankedMatches, finalParsedInfo, resultCachedMetadata) =
            findBestMatch(parsedInfo, filename, url, tvdbIdForScoring)

        return finalizeResult(chosenMatch, rankedMatches, url, finalParsedInfo, scopeURL, resultCachedMetadata)
    }
}
