package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import java.io.File
import java.io.IOException

// Bypass-match rejection, best-match lookup from TMDB, conversion of OpenAI results,
// episode range parsing, and access to the file trasher.
//
// Members used here, declared elsewhere in the class:
//   companion object
//   internal fun normalizeForBypassMatch(s: String): String
@Suppress("unused")
class AppRenamerEngine(
    private val tmdb: TMDBClientProtocol,
    private val fileTrasher: FileTrasher? = null
) {

    companion object

    private var sonarrEpisodeCache: LRUCache<Int, List<RenameSonarrFullEpisode>> = LRUCache(maxSize = 10)

    internal suspend fun shouldRejectBypassMatch(item: RenameWatchlistItem, filename: String): Boolean {
        val lowerFilename = filename.lowercase()

        // Anime indicators in filename but watchlist item is .series, not .anime
        val hasAnimeKeyword = listOf("dual audio", "dual-audio", "multi-subs", "multi subs")
            .any { lowerFilename.contains(it) }
        // Bracket prefix starts with "[" — strong anime/fansub indicator
        val hasFansubBracket = lowerFilename.startsWith("[")
        // Bracket-prefixed filenames count as anime unless they contain "2023"
        val filenameIsLikelyAnime = hasAnimeKeyword || hasFansubBracket && !lowerFilename.contains("2023")
        if (filenameIsLikelyAnime && item.mediaType == MediaType.series) {
            AppLogger.debug("Bypass validation: filename '$filename' has anime indicators but watchlist item '${item.title}' is .series (not .anime).")
            return true
        }

        // Episode number sanity check against the cached Sonarr episode list
        val episodePatternStr = """(?:E|x|(?:^|\s)-\s*)(\d{2,4})(?!\d|p|i)"""
        val episodePattern = compileOrNull(episodePatternStr, RegexOption.IGNORE_CASE)
        if (episodePattern != null) {
            val matchResult = episodePattern.find(filename)
            // Only the first match counts, and only two to four digits not followed by a digit,
            // "p" or "i", so resolutions like 1080p are not read as episodes.
            val filenameEpisode = matchResult?.groups?.get(1)?.value?.let { swiftInt(it) }
            if (filenameEpisode != null && filenameEpisode > 0) {
                // Get max episode from watchlist item (from cached full episodes)
                val sonarrId = item.sonarrId
                // Without a Sonarr id or a cached episode list the episode check is skipped and
                // the match is kept.
                val fullEpisodes = sonarrId?.let { sonarrEpisodeCache.get(it) }
                if (fullEpisodes != null) {
                    val regularMax = fullEpisodes.maxOfOrNull { it.episodeNumber } ?: 0
                    // Absolute numbering counts in the max so anime files named by absolute
                    // episode are not rejected against per-season numbers.
                    val absoluteMax = fullEpisodes.mapNotNull { it.absoluteEpisodeNumber }.maxOrNull() ?: 0
                    val showMaxEpisode = maxOf(regularMax, absoluteMax)

                    // A filename episode is rejected only when it is more than double the show's
                    // highest known episode, so with a max of 12, episode 25 is rejected but 24
                    // passes. A show with no known episodes never rejects.
                    if (showMaxEpisode > 0 && filenameEpisode > showMaxEpisode * 2) {
                        AppLogger.debug("Bypass validation: episode $filenameEpisode far exceeds '${item.title}' max episode $showMaxEpisode. Likely wrong series.")
                        return true
                    }
                }
            }
        }

        return false
    }

    internal suspend fun findBestMatch(
        forWatchlistItem: RenameWatchlistItem,
        releaseNameYear: Int? = null
    ): Pair<TMDBSearchResult, List<TMDBSearchResult>> {
        val kind: TMDBMediaKind
        val details: Any?
        when (forWatchlistItem.mediaType) {
            MediaType.movie -> {
                details = tmdb.movieDetails(forWatchlistItem.tmdbId)
                kind = TMDBMediaKind.MOVIE
            }
            MediaType.series, MediaType.anime -> {
                details = tmdb.tvDetails(forWatchlistItem.tmdbId, "en-US")
                kind = TMDBMediaKind.SERIES
            }
        }
        var result = tmdbSearchResultFrom(details, kind)

        // A movie's TMDB year may belong to a later re-release. Name the file with the
        // release's year so Plex matches the original film; series keep their TMDB year.
        if (kind == TMDBMediaKind.MOVIE) {
            val namingYear = TMDBSearchResult.namingYear(result.year, releaseNameYear)
            if (namingYear != result.year) {
                val tmdbYear = result.year ?: "?"
                val released = namingYear ?: "?"
                AppLogger.info("⚡ '${result.title}': TMDB year $tmdbYear is a later re-release; naming with the release's year $released so Plex matches the original film.")
                result = result.replacingYear(namingYear)
            }
        }

        // The single TMDB detail result is both the best match and the only candidate.
        return Pair(result, listOf(result))
    }

    internal fun convertOpenAIResultToLegacy(openAIInfo: OpenAIParsedInfo, originalFilename: String): ParsedInfo {
        // Any type other than exactly "movie" is treated as a series, so anime results come back
        // as series.
        val decodedMediaType = if (openAIInfo.type == "movie") MediaType.movie else MediaType.series

        val (episode, endEpisode) = parseEpisodeRange(openAIInfo.episode)

        // Only the leading digits are kept, so a season like "2 (part 1)" reads as 2; a
        // non-numeric start gives null.
        val season = openAIInfo.season?.takeWhile { it.isSwiftNumber() }?.let { swiftInt(it) }

        return ParsedInfo(
            title = openAIInfo.title,
            releaseYear = openAIInfo.year,
            season = season,
            episode = episode,
            endEpisode = endEpisode,
            episodeTitle = openAIInfo.episodeTitle,
            mediaType = decodedMediaType
        )
    }

    internal fun parseEpisodeRange(episodeString: String?): Pair<Int?, Int?> {
        val trimmed = episodeString?.trim() ?: return Pair(null, null)
        if (trimmed.isEmpty()) return Pair(null, null)

        // Every non-digit acts as a separator, so "3-5", "3 to 5" and "E03E05" all split into
        // numbers; empty pieces are dropped by swiftInt returning null.
        val parts = trimmed.split(Regex("[^\\p{Nd}]"))
        val numbers = parts.mapNotNull { swiftInt(it) }

        if (numbers.isEmpty()) return Pair(null, null)

        val start = numbers[0]

        if (numbers.size == 1) {
            return Pair(start, null)
        }

        var end = numbers[1]

        // A plain increasing pair is returned as is; equal or decreasing pairs fall through to the
        // short-end repair.
        if (end > start) {
            return Pair(start, end)
        }

        val startStr = start.toString()
        val endStr = end.toString()

        // A shortened end like "101-03" borrows the leading digits of the start
        if (end < start && startStr.length > endStr.length) {
            val prefixLength = startStr.length - endStr.length
            val contextPrefix = startStr.take(prefixLength)
            end = swiftInt(contextPrefix + endStr) ?: end
        }

        if (end > start) {
            return Pair(start, end)
        }

        return Pair(start, null)
    }

    internal fun getTrasher(): FileTrasher {
        // Without a configured trasher every trash request throws IOException and the file stays
        // where it is.
        return fileTrasher ?: FileTrasher { file ->
            throw IOException("The Trash is not available, so '${file.name}' was left in place.")
        }
    }

    internal fun trashItem(file: File) {
        getTrasher().trashItem(file)
    }
}
