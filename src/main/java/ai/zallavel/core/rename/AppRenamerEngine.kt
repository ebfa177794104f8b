/*
 * Turns media file names into TMDB matches, target folders and new names, and moves files there.
 * process streams one result per input from processBlock. processBlock fails files below the
 * minimum duration, reuses fileCache hits, and sends names found in the grabbed-release map or
 * watchlist straight to matchFromWatchlistItem. The rest go through chunked AI normalization,
 * convertAIResultToParsedInfo, findBestMatch and finalizeResult. Rematch and manual match enter at
 * finalizeResult with a user-chosen entry, and applyRename later moves a finished RenamerResult.
 * The caches and the release-name map are fields shared by these paths, and refreshSourceTitles
 * runs before any bypass lookup in a batch.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.tmdb.TMDBTVDetails
import ai.zallavel.core.tmdb.TMDBMovieDetails
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.ProducerScope
import ai.zallavel.core.net.OrgoNetworkException
import ai.zallavel.core.net.ServerRetryException
import ai.zallavel.core.settings.DuplicateFileHandlingPolicy
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBError
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.core.tmdb.TMDBSeasonDetails
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import java.text.BreakIterator
import java.util.regex.PatternSyntaxException

/**
 * The optional services turn features off when null. Without Sonarr or Radarr services or
 * connections, no grabbed-release history is read. Without watchlistService, the watchlist lookups
 * see an empty list. Without fileTrasher, getTrasher hands out a trasher that throws IOException.
 * watchlistService, arrConnections and downloadCompletionLedger are vars, so they can be supplied
 * after construction.
 */
class AppRenamerEngine(
    internal val tmdb: TMDBClientProtocol,
    internal val openAI: OpenAIClientProtocol,
    internal val settings: SettingsStore,
    internal val sonarrService: SonarrServiceSeam? = null,
    internal val radarrService: RadarrServiceSeam? = null,
    internal var watchlistService: WatchlistServiceSeam? = null,
    internal val mediaProbe: MediaAssetProbe,
    internal var arrConnections: ArrConnectionSettingsSeam? = null,
    internal var downloadCompletionLedger: DownloadCompletionLedgerSeam? = null,
    internal val fileTrasher: FileTrasher? = null,
) {

    /**
     * Element of the lists that episodeIndexCache holds per TMDB series id; the engine drops those
     * lists in clearInMemoryCache and clearCacheForSeries.
     */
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

    /**
     * Result of localParseEpisode, filled in one of three shapes: season and episode (with
     * endEpisode for a range), absoluteEpisode (with absoluteEndEpisode) and no season, or airDate
     * alone. Callers read episode ?: absoluteEpisode and take the end number from the same shape,
     * so a seasonal start is never paired with an absolute end.
     */
    data class LocalEpisodeParse(
        val season: Int? = null,
        val episode: Int? = null,
        val endEpisode: Int? = null,
        val absoluteEpisode: Int? = null,
        val absoluteEndEpisode: Int? = null,
        val airDate: String? = null,
    )

    // Single-threaded dispatcher so engine state is only touched from one coroutine at a time.
    internal val engineDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
    /**
     * A SupervisorJob keeps one failed child from cancelling its siblings or the scope;
     * refreshSourceTitles launches its watchlist prefetch work on this scope, on the
     * single-threaded dispatcher.
     */
    internal val scope = CoroutineScope(SupervisorJob() + engineDispatcher)

    /**
     * Keyed by bare file name, not path, and holds up to 500 results. processBlock reuses an entry
     * only when its originalURL equals the incoming file, so the same name in another folder is
     * matched again.
     */
    internal var fileCache = LRUCache<String, ai.zallavel.core.rename.RenamerResult>(capacity = 500)
    /**
     * Season details per TMDB series id; episodeTitle reads a cached season's episode names before
     * calling TMDB.
     */
    internal var seasonDetailsCache = LRUCache<Int, List<TMDBSeasonDetails>>(capacity = 100)
    internal var episodeIndexCache = LRUCache<Int, List<TMDBEpisodeIndexEntry>>(capacity = 100)
    /**
     * Cleared as a whole, even by clearCacheForSeries, which removes the other entries only for
     * one series.
     */
    internal val edgeCallMemo = EdgeCallMemo()
    /**
     * Full Sonarr episode lists per Sonarr series id. shouldRejectBypassMatch reads their highest
     * episode numbers, and clearCacheForSeries leaves this cache alone.
     */
    internal var sonarrEpisodeCache = LRUCache<Int, List<RenameSonarrFullEpisode>>(capacity = 100)
    /**
     * Durations in seconds per file, written by processBlock whenever a duration check measured
     * one, including for files that pass.
     */
    internal var fileDurationCache = mutableMapOf<File, Double>()

    /**
     * Grabbed release names from Sonarr and Radarr history, mapped to watchlist items.
     * refreshSourceTitles replaces the whole map, and both the bypass match and the TVDB scoring
     * hint in processNormalizedFile read it.
     */
    internal var sourceTitleToWatchlistItem: MutableMap<String, RenameWatchlistItem> = mutableMapOf()
    /**
     * Starting at the epoch makes the first age computed in refreshSourceTitles far above either
     * TTL, so the first call rebuilds the map.
     */
    private var sourceTitleCacheDate: Instant = DISTANT_PAST

    val tmdbClient: TMDBClientProtocol
        get() = tmdb



    // MARK: - Cache Eviction

    suspend fun clearInMemoryCache() {
        // The source-title and duration maps are replaced with new empty maps rather than cleared.
        // sourceTitleCacheDate is left as it is, so the next refreshSourceTitles rebuilds the now
        // empty map once 20 seconds, the empty-map TTL, have passed since the last rebuild.
        fileCache.removeAll()
        seasonDetailsCache.removeAll()
        episodeIndexCache.removeAll()
        edgeCallMemo.removeAll()
        sourceTitleToWatchlistItem = mutableMapOf()
        sonarrEpisodeCache.removeAll()
        fileDurationCache = mutableMapOf()
        AppLogger.info("In-memory file and season details cache cleared.")
    }

    /**
     * Drops what is cached for one TMDB series: fileCache results whose chosen match has that id,
     * and the season-details and episode-index entries keyed by it. The edge-call memo is wiped
     * entirely, while the Sonarr episode cache and the duration map stay. The log line appears
     * only when at least one file result was removed.
     */
    suspend fun clearCacheForSeries(tmdbId: Int, title: String) {
        // The keys are copied to a list first, so entries are removed after the scan rather than
        // while iterating the cache's key view.
        val keysToRemove = fileCache.keys.toList().filter { filename ->
            val cachedResult = fileCache[filename] ?: return@filter false
            cachedResult.chosenMatch.id == tmdbId
        }
        for (key in keysToRemove) {
            fileCache.removeValue(key)
        }
        seasonDetailsCache.removeValue(tmdbId)
        episodeIndexCache.removeValue(tmdbId)
        edgeCallMemo.removeAll()
        if (keysToRemove.isNotEmpty()) {
            AppLogger.info("Cleared ${keysToRemove.size} in-memory cache entries for series '$title' (TMDB ID: $tmdbId).")
        }
    }

    /**
     * channelFlow runs processBlock as the producer. The unlimited buffer lets send return without
     * waiting for a slow collector. flowOn runs the producer on engineDispatcher, whose
     * parallelism of one keeps the batch's state updates on one thread at a time.
     */
    fun process(files: List<RenamerInputFile>): Flow<RenamerStreamItem> =
        channelFlow { processBlock(files, this) }.buffer(Channel.UNLIMITED).flowOn(engineDispatcher)

    // Normalizes a chunk of names in one AI call; an empty map sends the caller back to per-file requests.
    internal suspend fun normalizeChunk(sanitizedNames: List<String>): Map<String, AINormalizationResult> {
        // Duplicate names are asked once, so files that sanitize to the same name share one answer
        // in the returned map.
        val unique = sanitizedNames.distinct()
        // With fewer than two distinct names a chunk call gains nothing; the empty map makes
        // processBlock ask the AI about each file on its own.
        if (unique.size < 2) return emptyMap()
        return try {
            // The first result for a name wins
            val wanted = unique.toSet()
            // Answers for names that were not asked are dropped. Names the AI skips are simply
            // absent from the map and are asked again one by one in processBlock.
            buildMap {
                for (result in openAI.classifyAndNormalize(unique)) {
                    if (result.inputFilename in wanted) putIfAbsent(result.inputFilename, result)
                }
            }
        } catch (e: CancellationException) {
            throw e   // cancellation must propagate
        } catch (e: Exception) {
            // Any other failure costs the whole chunk: every file in it falls back to its own
            // classifyAndNormalize call in processBlock.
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
            // The match is a plain case-insensitive substring test on the name without its
            // extension, and the first map entry that hits wins. Dots are not turned into spaces
            // here, so a title 'foo bar' matches 'foo bar 05.mkv' but not 'foo.bar.05.mkv'.
            val nameWithoutExt = deletingPathExtension(filename).lowercase(Locale.ROOT)
            for ((_, item) in sourceTitleToWatchlistItem) {
                if (nameWithoutExt.contains(item.title.lowercase(Locale.ROOT))) return@run item.tvdbId
            }
            null
        }

        // This findBestMatch overload returns the parsed info unchanged and no cached metadata, so
        // finalizeResult reads the audio languages from the file itself.
        val (chosenMatch, rankedMatches, finalParsedInfo, resultCachedMetadata) =
            findBestMatch(parsedInfo, filename, url, tvdbIdForScoring)

        return finalizeResult(chosenMatch, rankedMatches, url, finalParsedInfo, scopeURL, resultCachedMetadata)
    }

    /**
     * Converts an AI normalization result into parsed show or movie information, combining local filename
     * parsing with the AI's answer and asking the AI for an acronym expansion when the title still looks like one.
     */
    internal suspend fun convertAIResultToParsedInfo(
        aiDetails: AINormalizationResult,
        originalFilename: String,
    ): ParsedInfo {
        // Local override for season/episode if we have specific patterns
        // This ensures that if AI messes up S01E01 vs S02E02, we correct it locally
        val standardPattern = safeRegex("(?:^|[-. _])s(\\d{1,2})e(\\d{1,3})(?:[-. _]|$)", RegexOption.IGNORE_CASE)
        // Matches the '2x05' form with a separator or the name's edge on both sides, so 'Show 2x05
        // Title' gives season 2, episode 5. A resolution such as '1920x1080' fails, because the
        // season part allows only one or two digits after a separator.
        val crossPattern = safeRegex("(?:^|[-. _])(\\d{1,2})x(\\d{1,3})(?:[-. _]|$)", RegexOption.IGNORE_CASE)

        // S00 special pattern (e.g. Foo S00E19 (Title))
        val specialPattern = safeRegex("(?:^|[-. _])s(00)[epsp. -]*(\\d{1,3})(?:[-. _]|$)", RegexOption.IGNORE_CASE)

        var localEpisode: Int? = null
        var localSeason: Int? = null
        // Set for SxxExx, NxNN and season-hint matches; ParsedInfo.seasonFromSxxExxPattern carries
        // it out of the local-parse return below.
        var localSeasonIsSxxExx = false

        // The 1x01 pattern is only tried when there is no SxxExx match
        val standardMatch = standardPattern.find(originalFilename)
        val episodeMatch = standardMatch ?: crossPattern.find(originalFilename)
        if (episodeMatch != null) {
            val sStr: String? = episodeMatch.groups[1]?.value
            val eStr: String? = episodeMatch.groups[2]?.value
            if (sStr != null && eStr != null) {
                // Example: 'Show.S02E10.mkv' matches '.S02E10.', giving season 2, episode 10; both
                // numbers go through swiftInt, so leading zeros are dropped.
                localSeason = swiftInt(sStr)
                localEpisode = swiftInt(eStr)
                localSeasonIsSxxExx = true
            }
        }

        // Try season-hint "S1 - 05" or "S01 - 05" pattern
        // (e.g. "Show S1 - 05.mkv" means Season 1, Episode 5)
        if (localSeason == null) {
            // Example: 'Show S1 - 05.mkv' gives season 1, episode 5. An optional 'v2'-style suffix
            // is allowed after the episode, and the SxxExx flag is set as if such a token had been
            // found.
            val seasonHintPattern =
                safeRegex("(?:^|[-. _])[Ss](\\d{1,2})[._ ]-[._ ](\\d{1,3})(?:v\\d)?(?:[-. _\\[]|$)", RegexOption.IGNORE_CASE)
            val match = seasonHintPattern.find(originalFilename)
            val sStr: String? = match?.groups?.get(1)?.value
            val eStr: String? = match?.groups?.get(2)?.value
            if (sStr != null && eStr != null) {
                localSeason = swiftInt(sStr)
                localEpisode = swiftInt(eStr)
                localSeasonIsSxxExx = true
                AppLogger.info("Local parse found season-hint pattern: S${localSeason ?: 0} - ${localEpisode ?: 0}")
            }
        }

        if (localSeason == null) {
            // 'S00E19' already matches the standard pattern above. This pattern is reached by
            // forms such as 'S00SP03' or 'S00.05', which give season 0 with episode 3 or 5, and it
            // leaves the SxxExx flag false.
            val ovaMatch = specialPattern.find(originalFilename)
            val sStr: String? = ovaMatch?.groups?.get(1)?.value
            val eStr: String? = ovaMatch?.groups?.get(2)?.value
            if (sStr != null && eStr != null) {
                localSeason = swiftInt(sStr)
                localEpisode = swiftInt(eStr)
                AppLogger.info("Local parse found Season 0 special: S${localSeason ?: 0}E${localEpisode ?: 0}")
            }
        }

        // Try ordinal season ("First", "Second", "Third" etc.) + separator-delimited episode
        if (localSeason == null) {
            // Example: 'Something Second Season - 02.mkv' gets 2 from parseOrdinalSeason, and then
            // the first episode pattern reads 'Season - 02.' as episode 2.
            val ordinalSeason = parseOrdinalSeason(originalFilename)
            if (ordinalSeason != null) {
                // Look for episode numbers after season indicators or generic separators
                // "Something First Season - 02.mkv" → e.g. 2
                // "Something Season 1 - 04.mkv" → episode 4
                val flatEpPatterns =
                    listOf(
                        "[Ss]eason[._ ]-?[._ ](\\d{1,4})(?:[._ v\\[]|$)", // Season N - episode
                        "[._ ]-[._ ](\\d{1,4})(?:[._ v\\[]|$)", // Something - episode
                        "[._ ][Ee](\\d{1,4})(?:[._ \\[]|$)", // Something E02
                    )
                var epNum: Int? = null
                // The patterns are tried in order and the first one that yields a number wins, so
                // a 'Season - N' episode is preferred over a bare ' - N' elsewhere in the name.
                for (pattern in flatEpPatterns) {
                    val epMatch = safeRegex(pattern, RegexOption.IGNORE_CASE).find(originalFilename)
                    epNum = epMatch?.groups?.get(1)?.value?.let { swiftInt(it) }
                    if (epNum != null) break
                }
                // An ordinal season with no episode found is dropped here; the AI path further
                // down can still pick it up through its own ordinal scan.
                if (epNum != null) {
                    localSeason = ordinalSeason
                    localEpisode = epNum
                    AppLogger.info(
                        "Local parse found ordinal season + episode: $ordinalSeason Season, Episode $epNum from '$originalFilename'",
                    )
                }
            }
        }

        // A local season and episode pair returns at once with the AI's title and year. It skips
        // the date check, the empty-title guard, acronym expansion, the range and year guards and
        // release-group extraction below.
        if (localSeason != null &&
            localEpisode != null
        ) {
            // This is only a warning. A null AI season or episode also counts as a contradiction,
            // and the local numbers are used either way.
            if ((aiDetails.season != localSeason || aiDetails.episodeStart != localEpisode)) {
                AppLogger.warning(
                    "Local S${localSeason}E$localEpisode parse contradicts AI result " +
                        "(season: ${aiDetails.season ?: -1}, episode: ${aiDetails.episodeStart ?: -1}, category: ${aiDetails.category.rawValue}). " +
                        "Prioritizing local parse for season/episode numbers.",
                )
            }

            val episodeTitle: String? = aiDetails.episodeTitle

            // Also check: if filename contains parenthetical title after episode, prefer it
            // (e.g. "[BDRip][S00E19 (Afterparty)".mkv" → "Afterparty")
            // Filter out common release tags: [BDRip], [BD], [WEBRip], [2160p], [x265], etc.
            var filenameTitleForSxx = episodeTitle
            // Example: '[BDRip] Show S00E19 (Afterparty).mkv' yields 'Afterparty'. A parenthetical
            // such as '(1080p)' or '(01)' fails the release-tag check, and a one-grapheme text
            // fails the length check, so the AI's episode title stays.
            if (localSeason == 0) {
                // Only extract from filename for Season 0 specials
                // Look for parenthetical AFTER the episode pattern, not any parenthetical in the filename
                val parenAfterEpPattern = "S00E\\d+\\s*\\(([^)]+)\\)"
                val match = compileOrNull(parenAfterEpPattern, RegexOption.IGNORE_CASE)?.find(originalFilename)
                val candidate = match?.groups?.get(1)?.value?.trim()
                if (candidate != null) {
                    // Filter out common release tags and technical metadata
                    val releaseTagPatterns =
                        listOf(
                            "^(?:BDRip|BD|WEBRip|BluRay|HDTV|DVDRip|\\d{3,4}p|x26[45]|HEVC|AAC|FLAC|DTS|Dual[- ]?Audio|\\d{1,4})$",
                        )
                    // The tag pattern is anchored at both ends, so only a parenthetical that is
                    // wholly a tag is rejected; '(BD Special)' would pass.
                    val isReleaseTag = releaseTagPatterns.any { pattern ->
                        Regex(pattern, RegexOption.IGNORE_CASE).containsMatchIn(candidate)
                    }
                    if (candidate.isNotEmpty() && !isReleaseTag && graphemeCount(candidate) >= 2) {
                        filenameTitleForSxx = candidate
                        AppLogger.info("Extracted S00 episode title from filename parenthetical: '$filenameTitleForSxx'")
                    }
                }
            }

            // Every category other than the two anime ones maps to series here, a MOVIE answer
            // included, because a season and episode were found.
            val mappedCategory =
                if (aiDetails.category != AICategory.ANIME_SERIES && aiDetails.category != AICategory.ANIME_MOVIE) {
                    MediaType.series
                } else {
                    MediaType.anime
                }
            val info =
                ParsedInfo(
                    title = aiDetails.canonicalTitle ?: "",
                    year = aiDetails.year,
                    season = localSeason,
                    episode = localEpisode,
                    endEpisode = null,
                    episodeTitle = filenameTitleForSxx ?: episodeTitle,
                    mediaType = mappedCategory,
                )
            // Set for every local match, including the ordinal and season-zero forms, not just
            // SxxExx tokens.
            info.seasonExplicitInFilename = true // Local parse means season was explicit
            // Track whether season came from SxxExx pattern
            info.seasonFromSxxExxPattern = localSeasonIsSxxExx
            return info
        }

        // Date-based episode detection: AI sometimes assigns episode numbers to date-based files
        // (e.g., "2026.02.07.mp4"). Detect date patterns in the filename and suppress AI episode numbers.
        val datePattern = "(?:^|[._ -])((?:19|20)\\d{2})[.\\-_ ](0[1-9]|1[0-2])[.\\-_ ](0[1-9]|[12]\\d|3[01])(?:[._ -]|$)"
        // Example: 'Show.2026.02.07.mp4' matches '.2026.02.07.' and becomes airDate '2026-02-07'.
        // The pattern bounds months to 01–12 and days to 01–31 but does not check a day against
        // its month.
        val dateMatch = safeRegex(datePattern).find(originalFilename)
        val year = dateMatch?.groups?.get(1)?.value
        val month = dateMatch?.groups?.get(2)?.value
        val day = dateMatch?.groups?.get(3)?.value
        if (year != null && month != null && day != null) {
            val dateString = "$year-$month-$day"
            val mappedCategory =
                if (aiDetails.category != AICategory.ANIME_SERIES && aiDetails.category != AICategory.ANIME_MOVIE) {
                    MediaType.series
                } else {
                    MediaType.anime
                }
            AppLogger.info(
                "📅 Date-based episode detected in AI path: $dateString. " +
                    "Ignoring AI episode numbers (${aiDetails.episodeStart?.toString() ?: "nil"}).",
            )
            // The date return also skips the empty-title guard and acronym expansion. It leaves
            // season and episode null and hands the date to the filename template through airDate.
            return ParsedInfo(
                title = aiDetails.canonicalTitle ?: "",
                year = aiDetails.year,
                season = null,
                episode = null,
                endEpisode = null,
                episodeTitle = aiDetails.episodeTitle,
                mediaType = mappedCategory,
                airDate = dateString,
            )
        }

        var finalSeason: Int? = null
        var finalEpisode: Int? = null
        // Filled only inside the special-keyword branch below, and used as the episode title when
        // the AI gave none.
        var ovaEpisodeTitleFromFilename: String? = null // For OVA episode titles extracted from filename

        // Pre-scan for OVA indicators in filename
        val fileRange =
            originalFilename.lowercase()
        // A keyword counts only when no letter directly precedes or follows it (an optional plural
        // "s" is allowed), so words containing "ova" (e.g. "nova") do not force season 0.
        val ovaKeywords = listOf("ova", "ncop", "nced", "special")
        // Examples on the lowercased name: 'show ova 2' and 'show specials' hit, while 'nova' does
        // not. A following digit is allowed, so 'ova2' also counts.
        val hasSpecialKeyword = ovaKeywords.any { Regex("(?<![a-z])${it}s?(?![a-z])").containsMatchIn(fileRange) }

        if (hasSpecialKeyword) {
            // Special keywords in the filename mean Season 0
            finalSeason = 0
            AppLogger.info("Detected special keyword in filename. Forcing season to 0.")

            // Try to extract specific episode number from the "OVA" context if present (e.g. "OVA 1")
            val ovaPattern = "(ova|ncop|nced|sp|special)\\s*[e]?\\s*(\\d{1,2})"
            // Runs on the lowercased name and also accepts 'sp', which only matters once another
            // keyword has opened this branch. Example: 'show ova 2.mkv' finds 'ova 2' and sets
            // episode 2, and 'show special e03' gives 3.
            safeRegex(ovaPattern).find(fileRange)?.value?.let { found ->
                safeRegex("\\d+").find(found)?.value?.let { swiftInt(it) }?.let { num ->
                    finalEpisode = num
                    AppLogger.info("Extracted episode $num from special pattern.")
                }
            }

            // Extract S00 episode title from filename parenthetical
            // Only when a special episode number is known
            if (finalSeason == 0 || aiDetails.season == 0) {
                // The parenthetical is read only when an episode number is known, either from the
                // keyword pattern or from the AI. Example: 'Show S00E05 (Beach Trip).mkv' with
                // episode 5 yields 'Beach Trip'.
                if (finalEpisode != null || aiDetails.episodeStart != null) {
                    val episodeTitlePattern = "S00E\\d+\\s*\\(([^)]+)\\)"
                    val match = compileOrNull(episodeTitlePattern, RegexOption.IGNORE_CASE)?.find(originalFilename)
                    match?.groups?.get(1)?.value?.trim()?.let { captured ->
                        // Filter out common release tags and technical metadata
                        val releaseTagPatterns =
                            listOf(
                                "^(?:BDRip|BD|WEBRip|BluRay|HDTV|DVDRip|\\d{3,4}p|x26[45]|HEVC|AAC|FLAC|DTS|Dual[- ]?Audio|\\d{1,4})$",
                            )
                        val isReleaseTag =
                            releaseTagPatterns.any {
                                Regex(it, RegexOption.IGNORE_CASE).containsMatchIn(captured)
                            }
                        if (captured.isNotEmpty() && !isReleaseTag && graphemeCount(captured) >= 2) {
                            ovaEpisodeTitleFromFilename = captured
                            AppLogger.info("Extracted S00 episode title from filename parenthetical: '$ovaEpisodeTitleFromFilename'")
                        }
                    }
                }

                // Also try pattern without SxxExx for standalone OVAs
                if (finalEpisode == null) {
                    // "OVA 024 Title Text" or "OVA Title Text"
                    val afterOvaPattern = "(?:ova|special)\\s+(?:e?\\d+\\s+)?(.+?)(?:\\s*[\\[\\(]|\\.\\w{2,4}$)"
                    // Example: 'Show OVA Lost Island [1080p].mkv' captures 'Lost Island' up to the
                    // bracket, and 'Show OVA Lost Island.mkv' stops at the extension. Candidates
                    // that start with a bracket, match a release tag or have fewer than three
                    // graphemes are ignored.
                    run {
                        val match = compileOrNull(afterOvaPattern, RegexOption.IGNORE_CASE)?.find(originalFilename)
                        match?.groups?.get(1)?.value?.trim()?.let { candidate ->
                            if (candidate.isNotEmpty() && !candidate.startsWith("(") && !candidate.startsWith("[")) {
                                val releaseTagPatterns =
                                    listOf(
                                        "^(?:BDRip|WEBRip|BluRay|HDTV|DVDRip|\\d{3,4}p|x26[45]|HEVC|AAC|FLAC|DTS|\\d{1,4})$",
                                    )
                                val isReleaseTag =
                                    releaseTagPatterns.any {
                                        Regex(
                                            it,
                                            RegexOption.IGNORE_CASE,
                                        ).containsMatchIn(candidate)
                                    }
                                if (!isReleaseTag && graphemeCount(candidate) >= 3) {
                                    ovaEpisodeTitleFromFilename = candidate
                                    AppLogger.info("Extracted OVA episode title (after keyword) from filename: '$ovaEpisodeTitleFromFilename'")
                                }
                            }
                        }
                    }

                    // "Title OVA" or "Title - Title OVA"
                    if (ovaEpisodeTitleFromFilename == null) {
                        // Tried only when the pattern after the keyword found nothing usable.
                        // Example: in 'Show - Lost Island OVA [BD].mkv' the first pattern yields
                        // '[BD]', which is skipped for its bracket. This pattern then captures
                        // 'Lost Island' between the dash and the keyword.
                        val beforeOvaPattern = "[-–]\\s+(.+?)\\s+(?:ova|special)(?:\\s|[\\[\\(]|\\.\\w{2,4}$)"
                        val match = compileOrNull(beforeOvaPattern, RegexOption.IGNORE_CASE)?.find(originalFilename)
                        match?.groups?.get(1)?.value?.trim()?.let { candidate ->
                            if (candidate.isNotEmpty() && !candidate.startsWith("(") && !candidate.startsWith("[")) {
                                val releaseTagPatterns =
                                    listOf(
                                        "^(?:BDRip|WEBRip|BluRay|HDTV|DVDRip|\\d{3,4}p|x26[45]|HEVC|AAC|FLAC|DTS|\\d{1,4})$",
                                    )
                                val isReleaseTag =
                                    releaseTagPatterns.any {
                                        Regex(
                                            it,
                                            RegexOption.IGNORE_CASE,
                                        ).containsMatchIn(candidate)
                                    }
                                if (!isReleaseTag && graphemeCount(candidate) >= 3) {
                                    ovaEpisodeTitleFromFilename = candidate
                                    AppLogger.info("Extracted OVA episode title (before keyword) from filename: '$ovaEpisodeTitleFromFilename'")
                                }
                            }
                        }
                    }
                }
            }
        }

        // The AI category decides the media type. OVA forces season 0 as anime even without a
        // filename keyword. SPECIAL keeps season 0, as a series, only when the keyword scan hit.
        // UNKNOWN becomes a series when the AI gave an episode number and a movie otherwise.
        var finalCategory: MediaType =
            when (aiDetails.category) {
                AICategory.MOVIE, AICategory.ANIME_MOVIE -> MediaType.movie
                AICategory.SERIES -> MediaType.series
                AICategory.ANIME_SERIES -> MediaType.anime
                AICategory.OVA -> {
                    // Override season to 0
                    finalSeason = 0
                    MediaType.anime
                }
                AICategory.SPECIAL -> {
                    // GUARD: Special should only remain special if explicitly indicated in filename.
                    // If AI tries to classify as SPECIAL but there's no OVA/special keyword in the filename,
                    // treat it as regular anime instead
                    val hasOvaOrSpecialKeyword = hasSpecialKeyword
                    if (hasOvaOrSpecialKeyword) {
                        finalSeason = 0
                        MediaType.series
                    } else {
                        // Not a real special - treat as regular anime (Season 1+)
                        AppLogger.warning("AI classified as SPECIAL but filename lacks OVA/special keyword. Treating as regular anime instead of Season 0.")
                        MediaType.anime
                    }
                }
                AICategory.UNKNOWN -> if (aiDetails.episodeStart != null) MediaType.series else MediaType.movie
            }

        // Additional safety check: If a special keyword was detected but AI categorized as movie,
        // force to anime (OVA keywords) or series (other specials)
        if (finalSeason == 0 && finalCategory == MediaType.movie) {
            // Reached when a keyword forced season 0 but the AI said movie. 'ova', 'ncop' or
            // 'nced' makes the file anime, while 'special' alone makes it a series. For example,
            // 'Film Special.mkv' categorised MOVIE becomes a season-0 series.
            val isOvaKeyword = listOf("ova", "ncop", "nced").any { Regex("(?<![a-z])${it}s?(?![a-z])").containsMatchIn(fileRange) }
            finalCategory = if (isOvaKeyword) MediaType.anime else MediaType.series
            AppLogger.info("${if (isOvaKeyword) "OVA" else "Special"} keyword detected but AI categorized as movie. Overriding to $finalCategory (Season 0).")
        }

        // CRITICAL: Check if AI returned empty title
        val originalTitle = aiDetails.canonicalTitle ?: ""
        // The thrown FileNotProcessable ends this file's processing; in processBlock, matching
        // turns it into that file's failure item.
        if (originalTitle.isEmpty()) {
            AppLogger.error(
                "AI normalization returned an empty title for '$originalFilename'. This is a critical failure and should have been caught earlier.",
            )
            // Throw error to prevent moving/renaming when title is empty - this is a real failure
            throw RenamerError.FileNotProcessable("AI could not extract a title from this filename. Please use 'Re-Match' or 'Manual Match'.")
        }

        // AI-first title handling with minimal local acronym expansion.
        var expandedTitle = originalTitle
        // Check if AI returned UNKNOWN category (couldn't detect anything)
        val aiReturnedUnknown = aiDetails.category == AICategory.UNKNOWN
        // Titles of known movies are not checked, but an UNKNOWN answer is, whatever category it
        // was mapped to.
        val isPotentialAcronym =
            if (finalCategory == MediaType.movie && !aiReturnedUnknown) {
                false
            } else {
                detectPotentialAcronym(originalTitle, originalFilename, aiDetails.episodeStart != null)
            }
        if (isPotentialAcronym) {
            AppLogger.info(
                "Title '$originalTitle' still appears to be an acronym after combined AI call. Requesting dedicated expansion as fallback...",
            )
            try {
                // A null answer, or one equal to the input, keeps the AI title. Any failure other
                // than cancellation is logged and the title is kept.
                val expanded = openAI.expandAcronym(originalTitle, originalFilename)
                if (expanded != null && expanded != originalTitle) {
                    expandedTitle = expanded
                    AppLogger.info("Fallback acronym expansion: '$originalTitle' \u2192 '$expandedTitle'")
                } else {
                    AppLogger.info("Fallback confirmed: '$originalTitle' is already in full form.")
                }
            } catch (e: CancellationException) {
                // Propagate coroutine cancellation to respect structured concurrency
                throw e
            } catch (e: Exception) {
                AppLogger.warning("Fallback acronym expansion failed for '$originalTitle': ${e.description}. Using title as-is.")
            }
        }

        // Preserve AI-extracted season if available
        val seasonOverride = finalSeason
        // seasonOverride is captured before this fill, so it is 0 only when a keyword or an OVA or
        // SPECIAL category set season 0; it later decides seasonExplicitInFilename. Values found
        // from keywords win, and the AI's numbers fill only what is still null.
        finalSeason = finalSeason ?: aiDetails.season
        finalEpisode = finalEpisode ?: aiDetails.episodeStart
        var finalEndEpisode = aiDetails.episodeEnd

        // Local parse override for episode ranges like "01 - 02"
        val rangePattern = "(\\d{1,4})\\s*-\\s*(\\d{1,4})"
        // Only the first number-dash-number pair in the name is read. In '110-12' the shorter end
        // borrows '1' from the start, giving episodes 110–112. 'Show 10-12' gives a 10–12 range.
        // 'Title 03 - 211' has a start of 9 or less and an end above three times it, so it becomes
        // season 3, episode 211. By the same threshold, '1-3' is a range but '1-4' reads as season
        // 1, episode 4.
        safeRegex(rangePattern).find(originalFilename)?.let { match ->
            val startStr: String? = match.groups[1]?.value
            val endStr: String? = match.groups[2]?.value
            if (endStr != null) {
                val startNum: Int? = startStr?.let { swiftInt(it) }
                if (startNum != null) {
                    val trimmedEnd: String = trimWhitespaces(endStr)
                    val endNum: Int? = swiftInt(trimmedEnd)
                    if (endNum != null) {
                        // Digit-reuse range parsing: a shorter end number borrows the start's leading digits
                        // (e.g. "110-12" → 110-112).
                        var resolvedEndNum = endNum
                        val startText = startNum.toString()
                        val endText = endNum.toString()
                        if (resolvedEndNum < startNum && startText.length > endText.length) {
                            val prefix = startText.take(startText.length - endText.length)
                            val repairedEnd = swiftInt(prefix + endText)
                            if (repairedEnd != null) {
                                resolvedEndNum = repairedEnd
                            }
                        }

                        // When the second number is more than 3x the first AND the start is ≤ 9,
                        // this looks like "Season - Episode" without explicit S/E markers
                        // (e.g. "01 - 123"), NOT a multi-episode range (e.g. "10-12").
                        val looksLikeSeasonDashEpisode = startNum <= 9 && resolvedEndNum > startNum * 3

                        // An end still below the start that is not a season-dash-episode form
                        // leaves the AI's numbers untouched.
                        if (!looksLikeSeasonDashEpisode && resolvedEndNum >= startNum) {
                            AppLogger.info("Overriding AI episode range based on local filename parse: $startNum-$resolvedEndNum")
                            finalEpisode = startNum
                            finalEndEpisode = resolvedEndNum
                        } else if (looksLikeSeasonDashEpisode) {
                            // Even when skipping the range, propagate season and episode
                            // e.g. "Title 03 - 211" → season 3, episode 211 (not episode range)
                            AppLogger.info("Skipping episode range override: $startNum-$resolvedEndNum looks like 'Season $startNum - Episode $resolvedEndNum', not a multi-episode range.")
                            finalSeason = startNum
                            finalEpisode = resolvedEndNum
                            AppLogger.info("Range guard propagating Season $startNum, Episode $resolvedEndNum from 'Title N - Episode' pattern.")
                        }
                    }
                }
            }
        }

        // Runs only for a series or anime with no episode yet. The last separator-led number in
        // the name is taken, and if that one is rejected, no earlier number is tried.
        if (finalEpisode == null && (finalCategory == MediaType.anime || finalCategory == MediaType.series)) {
            AppLogger.warning("AI did not return an episode number for '$originalFilename'. Attempting local regex fallback.")
            // Removes 'WxH' resolutions with three or four digits on each side, so '1920x1080'
            // cannot supply an episode number.
            val manualScanFilename = "\\d{3,4}x\\d{3,4}".toRegex().replace(originalFilename, "") // remove resolution
            // A separator, then one to four digits not followed by another digit, 'p' or 'i', then
            // an optional separator. Example: in 'Show - 07 [1080p].mkv' the last match is ' 07 ',
            // because '1080' follows a bracket rather than a separator.
            val absolutePattern = "[._ -](\\d{1,4})(?!\\d|p|i)[._ -]?$?"
            safeRegex(absolutePattern)
                .findAll(manualScanFilename)
                .lastOrNull()
                ?.let { match ->
                    val extractedNum: Int? = match.groups[1]?.value?.let { swiftInt(it) }
                    if (extractedNum != null) {
                        // Validate it's not a codec number - must have proper separators
                        val codecNumbers = setOf(264, 265) // H.264, H.265
                        var isCodecNumber = false

                        // Check if this looks like a codec number (preceded by letters like "H.")
                        if (codecNumbers.contains(extractedNum)) {
                            // match.range.first is the separator's index, so the character before
                            // it is the letter in 'H.264'. A name such as 'Show.H.264.mkv'
                            // therefore gives no episode.
                            val matchStart = match.range.first
                            if (matchStart > 0) {
                                val precedingChar = manualScanFilename[matchStart - 1]
                                if (precedingChar in "HhxX") {
                                    // Likely H.264, x264, etc.
                                    isCodecNumber = true
                                    AppLogger.info("Local regex fallback rejected $extractedNum — part of codec identifier (e.g. H.$extractedNum)")
                                }
                            }
                        }

                        // Check if this looks like an audio channel number (preceded by a digit + period, e.g. "5.1")
                        var isAudioChannel = false
                        if (!isCodecNumber) {
                            val matchStart = match.range.first
                            if (matchStart > 0) {
                                // Here the separator itself is checked: a dot right after a number
                                // character, as in 'AAC5.1', marks a channel layout, so the
                                // trailing '.1' is not used as episode 1.
                                val sep = manualScanFilename[matchStart]
                                if (sep == '.') {
                                    val prevChar = manualScanFilename[matchStart - 1]
                                    if (isSwiftNumber(prevChar)) {
                                        isAudioChannel = true
                                        AppLogger.info("Local regex fallback rejected $extractedNum — part of audio channel layout (e.g. 5.$extractedNum)")
                                    }
                                }
                            }
                        }

                        // Check space-separated audio channels (e.g. DDP5 1, AAC5 1, DTS 5 1)
                        // Only reject small continuations (0-8) — the channel layout pattern is
                        // digit + space + single digit (e.g. "DDP5 1", "DTS 7 1"). Larger values like
                        // "DDP5 14" are treated as real episode numbers.
                        var isSpacedAudioChannel = false
                        // Only values up to 8 are checked. Example: in 'DDP5 1' the two characters
                        // before the separator are 'P5', which hold a digit, and 'ddp' appears in
                        // the nearby text, so 1 is rejected. 'DDP5 14' skips the check and keeps
                        // 14.
                        if (!isCodecNumber && !isAudioChannel && extractedNum <= 8) {
                            val matchStart = match.range.first
                            if (matchStart >= 2) {
                                // Check if the character(s) before the separator form a channel number (e.g. "5 1" in "DDP5 1")
                                val precedingStart = maxOf(0, matchStart - 2)
                                val preceding = manualScanFilename.substring(precedingStart, matchStart)
                                if (preceding.any { isSwiftNumber(it) }) {
                                    // Check if an audio codec keyword appears within ~15 chars before this position
                                    val lookBehindStart = maxOf(0, precedingStart - 15)
                                    val lookBehindEnd = minOf(matchStart + 5, manualScanFilename.length)
                                    val contextSnippet = manualScanFilename.substring(lookBehindStart, lookBehindEnd).lowercase()
                                    val audioCodecKeywords = listOf("ddp", "dd+", "dts", "aac", "ac3", "eac3", "truehd", "flac", "lpcm", "pcm", "atmos")
                                    if (audioCodecKeywords.any { contextSnippet.contains(it) }) {
                                        isSpacedAudioChannel = true
                                        AppLogger.info("Local regex fallback rejected $extractedNum — part of spaced audio channel layout (e.g. DDP5 $extractedNum)")
                                    }
                                }
                            }
                        }

                        if (!isCodecNumber && !isAudioChannel && !isSpacedAudioChannel) {
                            finalEpisode = extractedNum
                            AppLogger.info("Local regex fallback found episode: $finalEpisode")
                        }
                    }
                }
        }

        // Years can sometimes be mistaken for episode numbers. A number in the 1900s/2000s is more likely a year.
        // EXCEPTION: Don't clear year-like episode numbers when we have explicit episode patterns like E1941 or " - 1941"
        val yearCheckEpisode = finalEpisode
        // Example: episode 2019 with AI year '2019' is cleared. Episode 1941 with no season, or
        // with season 0, is cleared unless the name has 'E1941' or a ' - 1941' style separator.
        // With a season of 1 or more, it stays.
        if (yearCheckEpisode != null && yearCheckEpisode in 1900..2099) {
            val extractedYear: Int? = aiDetails.year?.let { swiftInt(it) }
            if (extractedYear != null && extractedYear == yearCheckEpisode) {
                AppLogger.warning("Episode number ($yearCheckEpisode) matches year (${aiDetails.year}). This is a year, not an episode. Clearing episode.")
                finalEpisode = null
                finalEndEpisode = null
            } else if (finalSeason == null || finalSeason == 0) {
                // Explicit episode markers: "E1941" or "- 1941" style separators
                val hasExplicitEpisodePattern =
                    safeRegex("(?i)[-. _]e\\d{3,4}|[-. _]-[-. _]\\d{4}").containsMatchIn(originalFilename)

                if (!hasExplicitEpisodePattern) {
                    AppLogger.warning("Episode number ($yearCheckEpisode) is in year range (1900-2099) with no season context and no explicit episode pattern. Treating as year, not episode.")
                    finalEpisode = null
                    finalEndEpisode = null
                }
            }
        }

        // Re-evaluate category if no episode was found after all attempts to fix misclassifications
        if (finalEpisode == null && finalSeason == null && (finalCategory == MediaType.series || finalCategory == MediaType.anime)) {
            // GUARD: Files with special keywords keep their series/anime category
            val isSpecialCategory = hasSpecialKeyword
            // A series or anime with neither season nor episode becomes a movie unless the keyword
            // scan hit.
            if (!isSpecialCategory) {
                AppLogger.warning("AI classified as $finalCategory but no episode number found after all extraction attempts. Reclassifying as movie.")
                finalCategory = MediaType.movie
            }
        }

        // Starts true only when a keyword and season 0 coincided before the AI filled in numbers;
        // the Roman-numeral and ordinal scans below can also set it.
        var seasonExplicitInFilename =
            seasonOverride == 0 && hasSpecialKeyword // Special content already detected as season 0
        if (finalEpisode != null && (finalCategory == MediaType.anime || finalCategory == MediaType.series)) {
            // Try original filename first, then fall back to AI-simplified title.
            // When we use the title, the Roman numeral came from the filename (AI removed it),
            // so treat it as explicit.
            val parsedFromFilename = parseRomanNumeralSeason(originalFilename)
            val parsedFromTitle = if (parsedFromFilename == null) parseRomanNumeralSeason(originalTitle) else null
            val romanSeason = parsedFromFilename ?: parsedFromTitle

            if (romanSeason != null) {
                if (romanSeason > 1 && finalSeason != romanSeason) {
                    AppLogger.info("Found Roman numeral season '$romanSeason' in '$originalFilename' or title. Overriding season (was ${finalSeason ?: "nil"}).")
                    finalSeason = romanSeason
                    seasonExplicitInFilename = true
                } else if (finalSeason == null) {
                    finalSeason = romanSeason
                    seasonExplicitInFilename = true
                    AppLogger.info("Found Roman numeral season '$romanSeason' in '$originalFilename' or title. Setting season (was nil).")
                }
            }
        }
        // SCANNER FALLBACK 2: Ordinal season words (First/Second/Third Season) in the filename or title
        if (finalEpisode != null && (finalCategory == MediaType.anime || finalCategory == MediaType.series)) {
            // Runs after the Roman-numeral scan with the same rules, so when both find a season
            // above 1 and they differ, the ordinal one is kept.
            val localOrdinalSeason: Int? = parseOrdinalSeason(originalFilename) ?: parseOrdinalSeason(originalTitle)
            if (localOrdinalSeason != null) {
                if (localOrdinalSeason > 1 && finalSeason != localOrdinalSeason) {
                    AppLogger.info("Found ordinal season '$localOrdinalSeason' in '$originalFilename' or title. Overriding season (was ${finalSeason ?: "nil"}).")
                    finalSeason = localOrdinalSeason
                    seasonExplicitInFilename = true
                } else if (finalSeason == null) {
                    finalSeason = localOrdinalSeason
                    seasonExplicitInFilename = true
                    AppLogger.info("Found ordinal season '$localOrdinalSeason' in '$originalFilename' or title. Setting season (was nil).")
                }
            }
        }
        // Relaxed season requirement: Assign default or mark for resolution if missed
        if (finalSeason == null && finalEpisode != null && (finalCategory == MediaType.anime || finalCategory == MediaType.series)) {
            // Applies when there is an episode but still no season. Anime stays null for the TMDB
            // season step, and a series above episode 50 stays null too; any other series defaults
            // to season 1. Example: series episode 12 gets season 1, while episode 120 leaves the
            // season open.
            val ep = finalEpisode ?: 0
            if (finalCategory == MediaType.anime) {
                // For anime without season, leave it null so TMDB season resolution decides
                AppLogger.info("Anime with no season detected for '$originalFilename'. Will resolve via TMDB Season Resolution.")
                finalSeason = null
            } else if (ep > 50) {
                // For high episode numbers that could be cumulative, leave season null
                // so the resolution step can determine the correct season.
                AppLogger.info("High episode number ($ep) with no season for '$originalFilename'. Will resolve via TMDB Season Resolution.")
                finalSeason = null
            } else {
                AppLogger.warning("No season found for '$originalFilename'. Defaulting to Season 1.")
                finalSeason = 1
            }
        }

        // Extract episode title - try AI first, then OVA title from filename, then filename parsing
        var finalEpisodeTitle = aiDetails.episodeTitle ?: ovaEpisodeTitleFromFilename

        // If no episode title yet, try extracting after SxxExx pattern
        if (finalEpisodeTitle == null) {
            // Example: 'Show S01E03 (Pilot Redux).mkv' yields 'Pilot Redux'. The pattern reads
            // only one- or two-digit episodes and two to thirty characters, and unlike the
            // season-0 checks it has no grapheme minimum.
            val sxxExxEpisodeTitlePattern = "[Ss]\\d{1,2}[Ee]\\d{1,2}\\s*\\(([^)]{2,30})\\)"
            val match = compileOrNull(sxxExxEpisodeTitlePattern)?.find(originalFilename)
            match?.groups?.get(1)?.value?.let { trimWhitespaces(it) }?.let { candidate ->
                // Filter out release tags
                val isReleaseTag =
                    Regex(
                        "^(?:BD|BDRip|WEBRip|BluRay|HDTV|DVDRip|\\d{3,4}p|x26[45]|HEVC|AAC|FLAC|DTS|Dual[- ]?Audio|\\d{1,4})$",
                        RegexOption.IGNORE_CASE,
                    ).containsMatchIn(candidate)
                if (!isReleaseTag) {
                    finalEpisodeTitle = candidate
                    AppLogger.info("Extracted episode title from parenthetical after SxxExx: '$finalEpisodeTitle'")
                }
            }
        }

        // Unlike the local-parse and date returns above, this return also records the release
        // group.
        return ParsedInfo(
            title = expandedTitle,
            year = aiDetails.year,
            season = finalSeason,
            episode = finalEpisode,
            endEpisode = finalEndEpisode,
            episodeTitle = finalEpisodeTitle,
            mediaType = finalCategory,
        ).also {
            it.seasonExplicitInFilename = seasonExplicitInFilename
            it.releaseGroup = extractReleaseGroup(originalFilename)
        }
    }


    /**
     * One file's duration check; processBlock stores durationSeconds when it is present and fails
     * the file when tooShort is set.
     */
    internal data class DurationCheckResult(
        val file: RenamerInputFile,
        val passed: Boolean,
        val durationSeconds: Double?,
        val tooShort: Boolean,
    )

    // MARK: - File Renaming

    /** Moves the file to its new location and returns the actual destination file. */
    suspend fun applyRename(result: RenamerResult, policy: DuplicateFileHandlingPolicy, comparesSameTitle: Boolean, requiredAudioLanguage: String? = null): File {
        /**
         * destinationScopedURL is the configured destination root set by finalizeResult, or null
         * when no destination folder is set. In that case the source's scope becomes the base for
         * path sanitizing and the playback check.
         */
        val destBase = result.destinationScopedURL ?: result.securityScopedURL

        /**
         * Comparing normalized absolute paths treats 'a/./b' and 'a/b' as the same; the file is
         * left untouched and the planned path is returned.
         */
        if (result.originalURL.absoluteFile.normalize().path == result.newURL.absoluteFile.normalize().path) {
            AppLogger.debug("applyRename: no-op, source and destination are identical: '${result.originalURL.name}'")
            return result.newURL
        }

        val originalURL = result.originalURL
        val newURL = result.newURL
        val targetDirectory = result.targetDirectory

        /**
         * Only components below destBase are rewritten; a target outside it, or on another root,
         * comes back unchanged.
         */
        val sanitizedTargetDirectory = sanitizedPathForFileSystem(targetDirectory.path, destBase.path)
        if (targetDirectory.path != sanitizedTargetDirectory) {
            AppLogger.warning("Sanitized target directory path from '${targetDirectory.path}' to '$sanitizedTargetDirectory'")
        }

        val newURLDirectory = newURL.absoluteFile.parentFile?.path ?: ""
        /**
         * Computed only for the warning; the move below takes its folder from
         * sanitizedTargetDirectory and its name from newURL.
         */
        val sanitizedNewURLDirectory = sanitizedPathForFileSystem(newURLDirectory, destBase.path)
        if (newURLDirectory != sanitizedNewURLDirectory) {
            AppLogger.warning("Sanitized destination directory path from '$newURLDirectory' to '$sanitizedNewURLDirectory'")
        }

        val newURLFilename = newURL.name
        val parsedSeason = result.parsedInfo.season
        val parsedEpisode = result.parsedInfo.episode
        val sourceName = originalURL.name

        /**
         * File system work runs on the IO dispatcher, off the engine's single thread.
         */
        return withContext(Dispatchers.IO) {
            // Pre-rename duration check
            try {
                // The catch below also catches the failure thrown here, so a failed check surfaces
                // with its message prefixed once more, still as PreRenameDurationCheckFailedError.
                val passed = runPreRenamePlaybackCheck(originalURL, safeIO = true, securityScopedURL = destBase)

                if (!passed) {
                    val errorMsg = "Pre-rename playback check failed"
                    AppLogger.error("$errorMsg for '${originalURL.absolutePath}'. File not renamed.")
                    throw RenamerError.PreRenameDurationCheckFailedError(errorMsg)
                }
            } catch (e: Exception) {
                val errorMsg = "Pre-rename playback check error: ${e.message}"
                AppLogger.error("$errorMsg for '${originalURL.absolutePath}'. File not renamed.")
                throw RenamerError.PreRenameDurationCheckFailedError(errorMsg)
            }

            AppLogger.debug("Policy=${policy.raw}, comparesSameTitle=$comparesSameTitle, path=${sanitizedTargetDirectory}/$newURLFilename")

            try {
                // Check if target directory already exists
                val targetDirExists = Files.exists(java.io.File(sanitizedTargetDirectory).toPath())

                // A missing folder is created with retries. If that fails, the
                // FileSystemAccessError thrown here is caught below and rethrown with a 'File
                // system access error' prefix.
                val targetDirForRename = if (targetDirExists) {
                    sanitizedTargetDirectory
                } else {
                    val createResult = FileOperationsHelper.createDirectoryWithRetry(sanitizedTargetDirectory, operationName = "directory")
                    if (createResult.success) {
                        sanitizedTargetDirectory
                    } else {
                        throw RenamerError.FileSystemAccessError("Failed to create target directory '$sanitizedTargetDirectory': ${createResult.lastErrorMessage ?: "Unknown error"}")
                    }
                }

                val finalNewFilename = newURLFilename

                val sameTitle = comparesSameTitle
                AppLogger.debug("Move using policy=$policy sameTitle=$sameTitle destPath=${java.io.File(targetDirForRename, finalNewFilename).absolutePath}")

                // Move into the directory under the new filename, resolving any collision by policy,
                // parsed season/episode and the same-title flag
                val finalDestinationFileURL = applyRenameMove(
                    targetDirPath = targetDirForRename,
                    baseURLDirectoryPath = targetDirForRename,
                    newURLFilename = finalNewFilename,
                    originalURL = originalURL,
                    compareSameTitle = sameTitle,
                    movePolicy = policy,
                    sourceName = sourceName,
                    requiredAudio = requiredAudioLanguage,
                    destScope = destBase,
                    parsedSeason = parsedSeason,
                    parsedEpisode = parsedEpisode,
                )

                val destinationFilename = finalDestinationFileURL.name
                AppLogger.info("Successfully renamed: $sourceName -> $destinationFilename")

                finalDestinationFileURL
            } catch (e: RenamerError.MediaUnreadableError) {
                // Each known RenamerError is logged and rethrown as the same type with a prefixed
                // message, so callers can still branch on the type.
                val errorMsg = "Media unreadable: ${e.message}"
                AppLogger.error("$errorMsg for source '${originalURL.absolutePath}'. File not renamed.")
                throw RenamerError.MediaUnreadableError(errorMsg)
            } catch (e: RenamerError.ContentDurationDiffersError) {
                val errorMsg = "Duration differs: ${e.message}"
                AppLogger.error("$errorMsg for source '${originalURL.absolutePath}'. File not renamed.")
                throw RenamerError.ContentDurationDiffersError(errorMsg)
            } catch (e: RenamerError.InvalidOperationError) {
                val errorMsg = "Invalid operation: ${e.message}"
                AppLogger.error("$errorMsg (source='${originalURL.absolutePath}').")
                throw RenamerError.InvalidOperationError(errorMsg)
            } catch (e: RenamerError.FileSystemAccessError) {
                val errorMsg = "File system access error: ${e.message}"
                AppLogger.error(errorMsg)
                throw RenamerError.FileSystemAccessError(errorMsg)
            } catch (e: Exception) {
                // Any other exception is classified by AppHelper.isFileAccessRelatedError: access
                // problems become FileSystemAccessError carrying its details, and everything else
                // becomes ProcessingError.
                val errorMsg = "Failed to rename file: ${e.message}"
                AppLogger.error("$errorMsg for source '${originalURL.absolutePath}'")
                val (isAccessError, accessDetails) = AppHelper.isFileAccessRelatedError(e)
                if (isAccessError) {
                    throw RenamerError.FileSystemAccessError("$errorMsg (isFileAccess=true $accessDetails)")
                }
                throw RenamerError.ProcessingError(errorMsg)
            }
        }
    }

    // MARK: - Re-match and Manual Match

    suspend fun rematchFile(
        originalURL: File,
        scopeURL: File,
        selectedMatch: TMDBSearchResult,
        allAlternatives: List<TMDBSearchResult>,
    ): RenamerResult {
        AppLogger.info("User initiated re-match for '${originalURL.name}'. Selected: '${selectedMatch.title}' (${selectedMatch.id})")

        // For a series this reads numbers from the name, and the AI is consulted only when none
        // are found.
        val parsedInfo = rematchParsedInfo(originalURL.name, selectedMatch)

        // No cached track metadata is passed, so finalizeResult reads the audio languages from the
        // file again. The caller's alternatives list is kept as given.
        return finalizeResult(
            selectedMatch,
            allAlternatives,
            originalURL,
            parsedInfo,
            scopeURL,
        )
    }

    /**
     * Movies take title and year from the chosen match and get no numbers. Series use
     * localParseEpisode: 'Show.S01E02-E03.mkv' gives season 1, episodes 2–3, and 'Show - 1092.mkv'
     * gives episode 1092 with no season. With neither an episode nor an air date, the AI parse is
     * converted instead, and that ParsedInfo carries the AI's title, year and episode title rather
     * than the chosen match's.
     */
    internal suspend fun rematchParsedInfo(filename: String, selectedMatch: TMDBSearchResult): ParsedInfo {
        return if (selectedMatch.kind == TMDBMediaKind.MOVIE) {
            val info = ParsedInfo(
                title = selectedMatch.title,
                year = selectedMatch.year,
                season = null, episode = null, endEpisode = null, episodeTitle = null,
                mediaType = MediaType.movie,
            )
            info.releaseGroup = extractReleaseGroup(filename)
            info
        } else {
            val local = localParseEpisode(filename)
            // A regular episode number pairs with endEpisode; otherwise the absolute range is used
            val seasonal = local?.episode != null
            val season = local?.season
            val episode = local?.episode ?: local?.absoluteEpisode
            if (episode == null && local?.airDate == null) {
                val (openAIInfo, _) = openAI.parseWithRawData(filename)
                convertOpenAIResultToLegacy(openAIInfo, filename)
            } else {
                val info = ParsedInfo(
                    title = selectedMatch.title,
                    year = selectedMatch.year,
                    season = season, episode = episode,
                    endEpisode = if (seasonal) local?.endEpisode else local?.absoluteEndEpisode,
                    episodeTitle = null, mediaType = MediaType.series,
                    airDate = local?.airDate,
                )
                info.seasonExplicitInFilename = season != null
                info.seasonFromSxxExxPattern = season != null
                info.releaseGroup = extractReleaseGroup(filename)
                info
            }
        }
    }

    /**
     * The caller's parsedInfo is used as given and is also changed by finalizeResult, which writes
     * the final media type and may fill in the episode title. The chosen match is the only
     * alternative.
     */
    suspend fun manualMatchFile(
        originalURL: File,
        scopeURL: File,
        parsedInfo: ParsedInfo,
        selectedMatch: TMDBSearchResult,
    ): RenamerResult {
        AppLogger.info("User initiated MANUAL match for '${originalURL.name}'. Selected: '${selectedMatch.title}' (${selectedMatch.id})")

        return finalizeResult(
            selectedMatch,
            listOf(selectedMatch),
            originalURL,
            parsedInfo,
            scopeURL,
        )
    }

    /**
     * Searches TMDB by the query alone, with no year filter, for the requested kind.
     */
    suspend fun search(query: String, mediaKind: TMDBMediaKind): List<TMDBSearchResult> {
        return when (mediaKind) {
            TMDBMediaKind.MOVIE -> tmdb.searchMovie(query, null)
            TMDBMediaKind.SERIES -> tmdb.searchSeries(query, null)
        }
    }

    // MARK: - Filename Sanitization

    internal fun sanitize(rawFilename: String): String {
        // MovieTmdbToken.stripped runs first, so the extension and length checks below see its
        // output.
        val cleanedFilename = MovieTmdbToken.stripped(rawFilename)

        val ext = pathExtension(cleanedFilename)
        // A name without an extension is only trimmed and cut to 200 graphemes. pathExtension
        // treats a lone leading dot as no extension, so '.hidden' lands here.
        if (ext.isEmpty()) {
            var baseName = cleanedFilename.trim()
            if (graphemeCount(baseName) > 200) {
                AppLogger.info("Sanitizing: Truncating extension-less filename due to length: '$cleanedFilename'")
                baseName = graphemePrefix(baseName, 200)
            }
            return baseName
        }

        // The extension is split off at the last dot only, and File.name drops any directory part
        // first.
        var baseName = deletingPathExtension(File(cleanedFilename).name).trim()

        // Fallback: If deletingPathExtension() didn't fully work and there's still a known extension, remove it
        val commonExtensions = listOf("mkv", "mp4", "avi", "mov", "wmv", "flv", "webm", "mpg", "mpeg")
        // Handles a doubled extension: 'Show.mp4.mkv' keeps 'mkv' as ext and loses '.mp4' here,
        // giving 'Show.mkv'. At most one extra known extension is removed.
        for (extName in commonExtensions) {
            if (baseName.lowercase().endsWith(".$extName")) {
                baseName = deletingPathExtension(File(baseName).name).trim()
                break
            }
        }


        // Only the base is cut, so with the extension added back the result can exceed 200
        // graphemes. Cutting by grapheme never splits an accented letter or an emoji.
        if (graphemeCount(baseName) > 200) {
            AppLogger.info("Sanitizing: Truncating base name due to length for AI processing: '$baseName'")
            baseName = graphemePrefix(baseName, 200)
        }

        return "$baseName.$ext"
    }

    // --- Local episode number parser ---

    internal fun localParseEpisode(filename: String): LocalEpisodeParse? {
        // S01E01-E05 or S01E01-05 (multi-episode)
        val multiEpPatterns = listOf(
            "[._ -][Ss](\\d{1,2})[Ee](\\d{1,3})-[Ee]?(\\d{1,3})",
            "[._ -][Ss](\\d{1,2})[Ee](\\d{1,3})[Ee](\\d{1,3})",
            "[._ -](\\d{1,2})[Xx](\\d{1,3})-(\\d{1,3})",
        )

        // Each multi-episode pattern needs a separator before the season and an end above the
        // start. 'Show.S01E01-E05.mkv' gives season 1, episodes 1–5. 'Show.S01E05-E03.mkv' fails
        // here and is read below as S01E05.
        for (pattern in multiEpPatterns) {
            val re = safeRegex(pattern)
            val m = re.find(filename) ?: continue
            val season = m.groups[1]?.value?.let { swiftInt(it) }
            val ep = m.groups[2]?.value?.let { swiftInt(it) }
            val epEnd = m.groups[3]?.value?.let { swiftInt(it) }
            if (season != null && ep != null && epEnd != null && epEnd > ep) {
                return LocalEpisodeParse(season = season, episode = ep, endEpisode = epEnd)
            }
        }

        // S01E01 / 1x01 (single episode)
        val patterns = listOf(
            "[._ -][Ss](\\d{1,2})[Ee](\\d{1,3})",
            "[._ -](\\d{1,2})[Xx](\\d{1,3})",
        )

        // Without a separator before the 'S', these patterns do not match, so a name that starts
        // with 'S01E01' is not read here. Example: 'Show S02E07.mkv' gives season 2, episode 7.
        for (pattern in patterns) {
            val re = safeRegex(pattern)
            val m = re.find(filename) ?: continue
            val season = m.groups[1]?.value?.let { swiftInt(it) }
            val ep = m.groups[2]?.value?.let { swiftInt(it) }
            if (season != null && ep != null) {
                return LocalEpisodeParse(season = season, episode = ep)
            }
        }

        // Season-hint filenames: S01.-.02 (season from token, episode direct)
        val seasonHintPattern = "[._ -][Ss](\\d{1,2})[._ ]-[._ ](\\d{1,3})(?:v\\d)?(?:[._ \\[]|$)"
        // Example: 'Show S01 - 02 [x].mkv' gives season 1, episode 2.
        val seasonHintRe = safeRegex(seasonHintPattern)
        val seasonHintM = seasonHintRe.find(filename)
        if (seasonHintM != null) {
            val season = seasonHintM.groups[1]?.value?.let { swiftInt(it) }
            val ep = seasonHintM.groups[2]?.value?.let { swiftInt(it) }
            if (season != null && ep != null) {
                return LocalEpisodeParse(season = season, episode = ep)
            }
        }

        // Anime packed season+episode range: 101-12 → season=1, ep=1, end=12
        val packedRangePattern = "(?:^|[._ -])(\\d{1})(\\d{2})-(\\d{2})(?:[._ \\[]|\$)"
        // Splits a three-digit number into one season digit and two episode digits: 'Show 101-12
        // [x]' gives season 1, episodes 1–12. An episode part of 00, as in '100-12', is rejected.
        val packedRangeRe = safeRegex(packedRangePattern)
        val packedM = packedRangeRe.find(filename)
        if (packedM != null) {
            val s = packedM.groups[1]?.value?.let { swiftInt(it) }
            val e = packedM.groups[2]?.value?.let { swiftInt(it) }
            val eEnd = packedM.groups[3]?.value?.let { swiftInt(it) }
            if (s != null && e != null && eEnd != null && s in 1..9 && e in 1..99) {
                return LocalEpisodeParse(season = s, episode = e, endEpisode = eEnd)
            }
        }

        // Daily show / talk show date: 2026.04.23, 2026-04-23, 2026 01 15
        val datePattern = "(?:^|[._ -])((?:19|20)\\d{2})[.\\-_ ](0[1-9]|1[0-2])[.\\-_ ](0[1-9]|[12]\\d|3[01])(?:[._ -]|\$)"
        // A date returns only airDate, before any absolute-number pattern can read the year as an
        // episode.
        val dateRe = safeRegex(datePattern)
        val dateM = dateRe.find(filename)
        if (dateM != null) {
            val year = dateM.groups[1]?.value
            val month = dateM.groups[2]?.value
            val day = dateM.groups[3]?.value
            if (year != null && month != null && day != null) {
                return LocalEpisodeParse(airDate = "$year-$month-$day")
            }
        }

        // Season parsed from an ordinal in the filename; applied to the absolute numbers below.
        val ordinalSeasonFromFilename = parseOrdinalSeason(filename)

        // Absolute episode range: - 9219-9234 (checked before single absolute numbers)
        val absoluteRangePattern = "[._ ]-[._ ](\\d{2,4})-(\\d{2,4})(?:[._ v\\[]|\$)"
        // Example: 'Show - 9219-9234 [x]' gives absolute episodes 9219–9234. When the name also
        // says 'Second Season', it gives season 2, episodes 9219–9234. An end not above the start
        // falls through.
        val absRangeRe = safeRegex(absoluteRangePattern)
        val absRangeM = absRangeRe.find(filename)
        if (absRangeM != null) {
            val absStart = absRangeM.groups[1]?.value?.let { swiftInt(it) }
            val absEnd = absRangeM.groups[2]?.value?.let { swiftInt(it) }
            if (absStart != null && absEnd != null && absEnd > absStart) {
                if (ordinalSeasonFromFilename != null) {
                    return LocalEpisodeParse(season = ordinalSeasonFromFilename, episode = absStart, endEpisode = absEnd)
                }
                return LocalEpisodeParse(absoluteEpisode = absStart, absoluteEndEpisode = absEnd)
            }
        }

        // Absolute episode patterns: " - 1092 v2", " - 9213", or " E1085"
        val absolutePatterns = listOf(
            "[._ ]-[._ ](\\d{2,4})(?:[._ v\\[]|\$)",
            "[._ ][Ee](\\d{2,4})(?:[._ \\[]|\$)",
        )

        // Examples: 'Show - 1092 v2.mkv' gives 1092 and 'Show E1085.mkv' gives 1085; one-digit
        // numbers are not read by these patterns.
        for (pattern in absolutePatterns) {
            val re = safeRegex(pattern)
            val m = re.find(filename) ?: continue
            val abs = m.groups[1]?.value?.let { swiftInt(it) } ?: continue
            if (ordinalSeasonFromFilename != null) {
                // Ordinal season present: the number is the episode within that season
                return LocalEpisodeParse(season = ordinalSeasonFromFilename, episode = abs)
            }
            return LocalEpisodeParse(absoluteEpisode = abs)
        }

        // Anime-style hyphen separator: "Show-123 [WEBDL]" — no spaces around hyphen.
        // Allows 1–3 digits.
        // Guards: preceding word must be ≥2 alpha chars and NOT a structural keyword
        // (prevents false positives from "Part-1", "Vol-2", "Season-1", etc.).
        val animeHyphenRangePattern = "([a-zA-Z]{2,})-(\\d{1,3})-(\\d{1,3})(?:\\s+[\\[\\(]|\\s*\$|[._ ])"
        // Example: 'Show-12-13 [x]' gives absolute episodes 12–13, while a word from the
        // structural list before the hyphen, as in 'Part-1-2', blocks the match.
        val animeHyphenRangeRe = safeRegex(animeHyphenRangePattern)
        val animeHyphenRangeM = animeHyphenRangeRe.find(filename)
        if (animeHyphenRangeM != null) {
            val precedingWord = animeHyphenRangeM.groups[1]?.value
            val animeStart = animeHyphenRangeM.groups[2]?.value?.let { swiftInt(it) }
            val animeEnd = animeHyphenRangeM.groups[3]?.value?.let { swiftInt(it) }
            if (precedingWord != null && animeStart != null && animeEnd != null && animeEnd > animeStart) {
                val lower = precedingWord.lowercase()
                val structuralKeywords = setOf("part", "cour", "vol", "volume", "disc", "disk", "cd", "movie", "film", "season", "batch", "pack", "bit", "flac")
                if (lower !in structuralKeywords) {
                    if (ordinalSeasonFromFilename != null) {
                        return LocalEpisodeParse(season = ordinalSeasonFromFilename, episode = animeStart, endEpisode = animeEnd)
                    }
                    return LocalEpisodeParse(absoluteEpisode = animeStart, absoluteEndEpisode = animeEnd)
                }
            }
        }

        // Example: 'Show-123 [WEBDL]' gives absolute episode 123, while 'Vol-2 ' is refused. Only
        // the first hyphen match in the name is examined.
        val animeHyphenPattern = "([a-zA-Z]{2,})-(\\d{1,3})(?:\\s+[\\[\\(]|\\s*\$|[._ ])"
        val animeHyphenRe = safeRegex(animeHyphenPattern)
        val animeHyphenM = animeHyphenRe.find(filename)
        if (animeHyphenM != null) {
            val precedingWord = animeHyphenM.groups[1]?.value
            val animeNum = animeHyphenM.groups[2]?.value?.let { swiftInt(it) }
            if (precedingWord != null && animeNum != null) {
                val lower = precedingWord.lowercase()
                val structuralKeywords = setOf("part", "cour", "vol", "volume", "disc", "disk", "cd", "movie", "film", "season", "batch", "pack", "bit", "flac")
                if (lower !in structuralKeywords) {
                    if (ordinalSeasonFromFilename != null) {
                        return LocalEpisodeParse(season = ordinalSeasonFromFilename, episode = animeNum)
                    }
                    return LocalEpisodeParse(absoluteEpisode = animeNum)
                }
            }
        }

        // Null means no pattern applied. rematchParsedInfo then falls back to the AI, and
        // matchFromWatchlistItem builds a ParsedInfo with no numbers.
        return null
    }

    // --- Bypass matching helpers ---

    internal fun normalizeForBypassMatch(s: String): String {
        // Example: 'Show.Name.S01E02.[WEBDL-2160p](2026)' becomes 'show name s01e02'. Bracketed
        // and parenthesized parts turn into spaces, as do dots and underscores, and then
        // whitespace is collapsed and trimmed. Hyphens are kept.
        var n = s
        // Replace content inside square brackets with a space: [WEBDL-2160p]
        n = n.replace(Regex("\\[[^\\]]*\\]"), " ")
        // Replace content inside parentheses with a space: (2026)
        n = n.replace(Regex("\\([^\\)]*\\)"), " ")
        // Treat dots and underscores as spaces — filenames use them heavily
        n = n.replace(".", " ")
        n = n.replace("_", " ")
        // Collapse whitespace
        n = n.replace(Regex("\\s+"), " ")
        return trimWhitespaces(n).lowercase()
    }

    /**
     * Three passes, and the first hit wins: an explicit TMDB token in the name, then the
     * grabbed-release map, then the longest watchlist title that prefixes the name. Returns null
     * when nothing matches, or when release-name subset matches point at more than one item.
     */
    internal fun matchToWatchlistItem(filename: String): RenameWatchlistItem? {
        val list = watchlistService?.items ?: emptyList()

        // Pass 1: explicit TMDB token in the filename
        MovieTmdbToken.watchlistItem(filename, list)?.let { return it }

        // Token-stripped, without its extension and lowercased; the raw variant below compares
        // against this directly.
        val base = MovieTmdbToken.stripped(deletingPathExtension(filename)).lowercase()

        // Pass 2: sourceTitle bypass match — exact then token-subset
        if (sourceTitleToWatchlistItem.isNotEmpty()) {
            // The raw lowercase comparison runs before the normalized one, so an exact raw match
            // is found even where normalization would make names collide.
            val variants = listOf(
                base to { s: String -> s.lowercase() },
                normalizeForBypassMatch(base) to { s: String -> normalizeForBypassMatch(s) },
            )
            for ((nameKey, normalizer) in variants) {
                val matches = mutableMapOf<java.util.UUID, RenameWatchlistItem>()
                for ((st, item) in sourceTitleToWatchlistItem) {
                    val stKey = normalizer(st)
                    // An exact match returns at once, even after subset matches have been
                    // collected in the same pass.
                    if (stKey == nameKey) return item // exact
                    if (WatchlistBypassMatch.namesMatch(nameKey, stKey)) matches[item.id] = item // subset
                }
                // Subset matches are counted per item id, so several release names of one item
                // still count once. Two or more items end the whole lookup with null, skipping the
                // prefix pass.
                matches.values.singleOrNull()?.let { return it }
                if (matches.size > 1) return null // ambiguous
            }
        }

        // Pass 3: title prefix match.
        // The rest of the filename after the title prefix must pass titleSuffixIsRelease.
        // Longest title wins — "Dune Part Two" beats "Dune" on "Dune Part Two 2026".
        val normalized = normalizeForBypassMatch(base)

        // Keeps the longest normalized title of at least three graphemes that prefixes the name
        // and leaves a remainder titleSuffixIsRelease accepts. On equal lengths the earlier item
        // stays, since only a strictly longer title replaces it.
        fun bestPrefixMatch(candidates: List<RenameWatchlistItem>): RenameWatchlistItem? {
            var best: RenameWatchlistItem? = null
            var bestLen = 0
            for (item in candidates) {
                val titleNorm = normalizeForBypassMatch(item.title)
                // Minimum grapheme gate: guard against spurious prefix matches from short titles.
                if (graphemeCount(titleNorm) < 3) continue
                if (normalized.startsWith(titleNorm)) {
                    // startsWith held, so cutting at the title's UTF-16 length leaves exactly the
                    // remainder.
                    val afterTitle = normalized.substring(titleNorm.length)
                    if (WatchlistBypassMatch.titleSuffixIsRelease(afterTitle)) {
                        val len = graphemeCount(titleNorm)
                        if (len > bestLen) {
                            best = item
                            bestLen = len
                        }
                    }
                }
            }
            return best
        }

        // Only items linked to Sonarr or Radarr
        val allWithArr = list.filter { it.sonarrId != null || it.radarrId != null }

        // Items with neither a Sonarr nor a Radarr id never win the prefix pass.
        bestPrefixMatch(allWithArr)?.let { return it }

        return null
    }




    /**
     * Returns true when a bypass match looks wrong: fansub-style anime hints against a plain
     * series item, or an episode number more than twice the item's highest cached Sonarr episode.
     */
    internal suspend fun shouldRejectBypassMatch(item: RenameWatchlistItem, filename: String): Boolean {
        val lowerFilename = filename.lowercase()

        // Anime indicators in filename but watchlist item is .series, not .anime
        val hasAnimeKeyword = listOf("dual audio", "dual-audio", "multi-subs", "multi subs")
            .any { lowerFilename.contains(it) }
        // Bracket prefix starts with "[" — strong anime/fansub indicator
        val hasFansubBracket = lowerFilename.startsWith("[")
        // Bracket-prefixed filenames count as anime unless they contain "2023"
        val filenameIsLikelyAnime = hasAnimeKeyword || hasFansubBracket && !lowerFilename.contains("2023")
        // Items of type series are rejected for such names, while anime and movie items are not. A
        // dual-audio or multi-subs keyword counts whatever else the name holds.
        if (filenameIsLikelyAnime && item.mediaType == MediaType.series) {
            AppLogger.debug("Bypass validation: filename '$filename' has anime indicators but watchlist item '${item.title}' is .series (not .anime).")
            return true
        }

        // Episode number sanity check against the cached Sonarr episode list
        val episodePatternStr = """(?:E|x|(?:^|\s)-\s*)(\d{2,4})(?!\d|p|i)"""
        // Reads the first 'E05', 'x05' or ' - 05' style number of two to four digits that is not
        // followed by a digit, 'p' or 'i'. Example: 'Show - 250.mkv' against an item whose cached
        // episodes top out at 100 gives 250 > 200, which rejects the match; 200 itself would pass.
        val episodePattern = compileOrNull(episodePatternStr, RegexOption.IGNORE_CASE)
        if (episodePattern != null) {
            val matchResult = episodePattern.find(filename)
            val filenameEpisode = matchResult?.groups?.get(1)?.value?.let { swiftInt(it) }
            if (filenameEpisode != null && filenameEpisode > 0) {
                // Get max episode from watchlist item (from cached full episodes)
                val sonarrId = item.sonarrId
                val fullEpisodes = sonarrId?.let { sonarrEpisodeCache.get(it) }
                // Without a Sonarr id or a cached episode list, the number check is skipped and
                // the match stands.
                if (fullEpisodes != null) {
                    val regularMax = fullEpisodes.maxOfOrNull { it.episodeNumber } ?: 0
                    val absoluteMax = fullEpisodes.mapNotNull { it.absoluteEpisodeNumber }.maxOrNull() ?: 0
                    // Both regular and absolute numbering count, so an absolute-numbered name is
                    // compared with the highest absolute number.
                    val showMaxEpisode = maxOf(regularMax, absoluteMax)

                    if (showMaxEpisode > 0 && filenameEpisode > showMaxEpisode * 2) {
                        AppLogger.debug("Bypass validation: episode $filenameEpisode far exceeds '${item.title}' max episode $showMaxEpisode. Likely wrong series.")
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Builds the match straight from the watchlist item's TMDB id instead of searching. Movies use
     * movie details, series and anime use TV details in en-US, and the only alternative is the
     * result itself.
     */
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
            // releaseNameYear is the first standalone 19xx or 20xx number in the file name,
            // supplied by matchFromWatchlistItem. When namingYear picks a year other than TMDB's,
            // a copy with that year replaces the result.
            val namingYear = TMDBSearchResult.namingYear(result.year, releaseNameYear)
            if (namingYear != result.year) {
                val tmdbYear = result.year ?: "?"
                val released = namingYear ?: "?"
                AppLogger.info("⚡ '${result.title}': TMDB year $tmdbYear is a later re-release; naming with the release's year $released so Plex matches the original film.")
                result = result.replacingYear(namingYear)
            }
        }

        return Pair(result, listOf(result))
    }

    internal fun convertOpenAIResultToLegacy(openAIInfo: OpenAIParsedInfo, originalFilename: String): ParsedInfo {
        // Only the exact type string 'movie' yields a movie; every other value becomes a series.
        val decodedMediaType = if (openAIInfo.type == "movie") MediaType.movie else MediaType.series

        // The episode string may hold a range; parseEpisodeRange turns it into a start and an
        // optional end.
        val (episode, endEpisode) = parseEpisodeRange(openAIInfo.episode)

        // Only leading number characters are kept: '2nd' gives 2, while 'Season 2' leaves an empty
        // prefix and no season. Non-ASCII digits pass this filter but fail swiftInt, which gives
        // null.
        val season = openAIInfo.season?.takeWhile { isSwiftNumber(it) }?.let { swiftInt(it) }

        return ParsedInfo(
            title = openAIInfo.title,
            year = openAIInfo.year,
            season = season,
            episode = episode,
            endEpisode = endEpisode,
            episodeTitle = openAIInfo.episodeTitle,
            mediaType = decodedMediaType
        )
    }

    /**
     * Reads the first two ASCII numbers in the string. Examples: '5' gives (5, null), '5-7' gives
     * (5, 7) and 'E05 & E06' gives (5, 6). '7-5' gives (7, null), because the end is not above the
     * start and has as many digits.
     */
    internal fun parseEpisodeRange(episodeString: String?): Pair<Int?, Int?> {
        val trimmed = episodeString?.trim() ?: return Pair(null, null)
        if (trimmed.isEmpty()) return Pair(null, null)

        // Splitting on every non-digit leaves empty parts, which swiftInt drops; digits from other
        // scripts also fail swiftInt and vanish.
        val parts = trimmed.split(Regex("[^\\p{Nd}]"))
        val numbers = parts.mapNotNull { swiftInt(it) }

        if (numbers.isEmpty()) return Pair(null, null)

        val start = numbers[0]

        if (numbers.size == 1) {
            return Pair(start, null)
        }

        var end = numbers[1]

        if (end > start) {
            return Pair(start, end)
        }

        val startStr = start.toString()
        val endStr = end.toString()

        // A shortened end like "101-03" borrows the leading digits of the start
        if (end < start && startStr.length > endStr.length) {
            // Example: '101-03' reads an end of 3, and the start's first two digits '10' are
            // prepended, giving 103 and the range (101, 103).
            val prefixLength = startStr.length - endStr.length
            val contextPrefix = startStr.take(prefixLength)
            end = swiftInt(contextPrefix + endStr) ?: end
        }

        if (end > start) {
            return Pair(start, end)
        }

        return Pair(start, null)
    }

    /**
     * Without an injected trasher, the fallback throws IOException naming the file before doing
     * anything, so callers see a trash failure and the file stays where it was.
     */
    internal fun getTrasher(): FileTrasher {
        return fileTrasher ?: FileTrasher { file ->
            throw IOException("The Trash is not available, so '${file.name}' was left in place.")
        }
    }

    internal fun trashItem(file: File) {
        getTrasher().trashItem(file)
    }

    // MARK: - Batch pipeline

    /**
     * The batch behind [process]. Files below the minimum duration fail at once, a name matched
     * earlier comes from [fileCache], a name that matches a watchlist item's grabbed release skips
     * the AI, and the rest are normalized in chunks of [AI_BATCH_SIZE] and matched one by one.
     * Every input yields exactly one item on [producer].
     */
    internal suspend fun processBlock(files: List<RenamerInputFile>, producer: ProducerScope<RenamerStreamItem>) {
        // Runs first, so the bypass lookups in this batch use a current release-name map.
        refreshSourceTitles()
        val playable = mutableListOf<RenamerInputFile>()
        if (settings.minimumMediaDurationEnabled) {
            // Example: a 20-minute minimum gives 1200.0 seconds.
            val minimumSeconds = settings.minimumMediaDurationMinutes * 60.0
            // coroutineScope returns only after every coroutine started inside it has finished, so
            // all checks are complete before the loop reads them.
            val checks = coroutineScope { DurationResultsBlock(files, this@AppRenamerEngine, minimumSeconds)(this) }
            for (check in checks) {
                // Durations are stored for every measured file, whether it passes or not.
                check.durationSeconds?.let { fileDurationCache[check.file.fileURL] = it }
                // A file that is too short gets its failure item right away and goes no further.
                if (check.tooShort) {
                    val error = RenamerError.FileNotProcessable(
                        "shorter than ${settings.minimumMediaDurationMinutes} minutes",
                        RenamerError.FileNotProcessable.Kind.BELOW_MINIMUM_DURATION,
                    )
                    producer.send(RenamerStreamItem(check.file.fileURL, Result.failure(error)))
                } else {
                    playable += check.file
                }
            }
        } else {
            playable += files
        }

        val needsAI = mutableListOf<RenamerInputFile>()
        for (file in playable) {
            val name = file.fileURL.name
            // The cache is keyed by name, so the stored originalURL must equal this file for the
            // result to be reused.
            val cached = fileCache[name]?.takeIf { it.originalURL == file.fileURL }
            if (cached != null) {
                producer.send(RenamerStreamItem(file.fileURL, Result.success(cached)))
                continue
            }
            val bypass = matchToWatchlistItem(name)
            // A bypass candidate still goes down the AI path when shouldRejectBypassMatch finds it
            // implausible.
            if (bypass != null && !shouldRejectBypassMatch(bypass, name)) {
                AppLogger.info("Watchlist bypass: '$name' is a grabbed release of '${bypass.title}'")
                producer.send(RenamerStreamItem(file.fileURL, matching(name) { matchFromWatchlistItem(bypass, file) }))
                continue
            }
            needsAI += file
        }

        // Example: 23 files that need the AI go in chunks of 10, 10 and 3. A chunk with fewer than
        // two distinct names gets an empty map, and each file in it is asked on its own.
        for (chunk in needsAI.chunked(AI_BATCH_SIZE)) {
            // Names are sanitized the same way here and in the lookup below, so the map's keys
            // line up with the per-file lookups.
            val normalized = normalizeChunk(chunk.map { sanitize(it.fileURL.name) })
            for (file in chunk) {
                val outcome = matching(file.fileURL.name) {
                    val sanitized = sanitize(file.fileURL.name)
                    // A name missing from the chunk answer costs a single-name AI call, and an
                    // empty answer becomes a FileNotProcessable failure for this file.
                    val info = normalized[sanitized]
                        ?: openAI.classifyAndNormalize(listOf(sanitized)).firstOrNull()
                        ?: throw RenamerError.FileNotProcessable("AI could not read this filename.")
                    processNormalizedFile(info, file.fileURL, file.scopeURL)
                }
                // Each result is sent as soon as its file finishes, so collectors see files arrive
                // in chunk order.
                producer.send(RenamerStreamItem(file.fileURL, outcome))
            }
        }
    }

    /** Runs one file's match; a result is cached by file name, an error becomes the file's failure. */
    private suspend fun matching(name: String, block: suspend () -> RenamerResult): Result<RenamerResult> =
        try {
            val result = block()
            // Only successes are cached, under the bare file name, so a failed file is matched
            // afresh next time.
            fileCache[name] = result
            Result.success(result)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the flow stops instead of recording a failure.
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Match failed for '$name': ${e.message ?: e}")
            Result.failure(e)
        }

    /** A file recognised as a watchlist item's release: TMDB details of that item, numbers from the name. */
    private suspend fun matchFromWatchlistItem(item: RenameWatchlistItem, file: RenamerInputFile): RenamerResult {
        val name = file.fileURL.name
        // The first standalone 19xx or 20xx number in the name. 'Movie.1999.2160p.mkv' gives 1999,
        // since '2160' does not start with 19 or 20.
        val releaseYear = Regex("(?<!\\d)(19|20)\\d{2}(?!\\d)").find(name)?.value?.toIntOrNull()
        val (chosen, alternatives) = findBestMatch(forWatchlistItem = item, releaseNameYear = releaseYear)
        // Movie items skip episode parsing and get no season or episode.
        val local = if (item.mediaType == MediaType.movie) null else localParseEpisode(name)
        // Pairs the end number with the same numbering the start came from.
        val seasonal = local?.episode != null
        val parsed = ParsedInfo(
            title = chosen.title,
            year = chosen.year,
            season = local?.season,
            episode = local?.episode ?: local?.absoluteEpisode,
            endEpisode = if (seasonal) local?.endEpisode else local?.absoluteEndEpisode,
            episodeTitle = null,
            mediaType = item.mediaType,
            airDate = local?.airDate,
        )
        // Only a parsed season counts as explicit; an absolute number leaves both flags false.
        parsed.seasonExplicitInFilename = local?.season != null
        parsed.seasonFromSxxExxPattern = local?.season != null
        parsed.releaseGroup = extractReleaseGroup(name)
        return finalizeResult(chosen, alternatives, file.fileURL, parsed, file.scopeURL)
    }

    /**
     * Rebuilds the map from grabbed release names (Sonarr and Radarr history) to watchlist items
     * once it has expired, and starts the watchlist prefetches for the items it names.
     */
    private suspend fun refreshSourceTitles() {
        // Age in seconds since the last rebuild, at millisecond resolution.
        val age = (Instant.now().toEpochMilli() - sourceTitleCacheDate.toEpochMilli()) / 1000.0
        // Example: an empty map rebuilt 25 seconds ago has passed its 20-second TTL and is
        // rebuilt, while a filled map 60 seconds old is kept until it reaches 120.
        if (!sourceTitleCacheExpired(age, sourceTitleToWatchlistItem.isEmpty())) return
        val items = watchlistService?.items ?: emptyList()
        val map = mutableMapOf<String, RenameWatchlistItem>()
        // Only a connection that reports itself connected is used; otherwise Sonarr history is not
        // read.
        val sonarrConnection = arrConnections?.realSonarrConnection?.takeIf { it.isConnected }
        val sonarr = sonarrService
        if (items.isNotEmpty() && sonarr != null && sonarrConnection != null) {
            // A null history counts as no records. Records without a release name are skipped, and
            // a later record with the same name overwrites the earlier mapping.
            for (record in sonarrTask(sonarr, sonarrConnection).orEmpty()) {
                val title = record.sourceTitle ?: continue
                // The first watchlist item with the record's Sonarr series id takes the release
                // name; records of series not on the watchlist are dropped.
                items.firstOrNull { it.sonarrId == record.seriesId }?.let { map[title] = it }
            }
        }
        val radarrConnection = arrConnections?.realRadarrConnection?.takeIf { it.isConnected }
        val radarr = radarrService
        if (items.isNotEmpty() && radarr != null && radarrConnection != null) {
            for (record in radarrTask(radarr, radarrConnection).orEmpty()) {
                val title = record.sourceTitle ?: continue
                items.firstOrNull { it.radarrId == record.movieId }?.let { map[title] = it }
            }
        }
        // The time is stamped even when the map came out empty, so an empty read is retried after
        // the short TTL rather than on every batch.
        sourceTitleToWatchlistItem = map
        sourceTitleCacheDate = Instant.now()
        // Prefetch starts only with a connected Sonarr and at least one mapping, even when every
        // mapping came from Radarr. Items are deduplicated by id, keeping the first occurrence,
        // and launched on the engine scope.
        if (sonarrConnection != null && map.isNotEmpty()) {
            val unique = LinkedHashMap<java.util.UUID, RenameWatchlistItem>()
            for (item in map.values) unique.putIfAbsent(item.id, item)
            WatchlistLaunchBlock(this, sonarrConnection.isConnected, unique, sonarrConnection)(scope)
        }
    }

    // MARK: - TMDB matching

    /**
     * Searches TMDB for the parsed title (with its year, then without) and ranks the candidates:
     * the title that reads the same first, then year agreement and popularity. A series whose
     * TVDB id belongs to a watchlist item prefers that item's TMDB entry.
     */
    internal suspend fun findBestMatch(
        parsedInfo: ParsedInfo,
        filename: String,
        url: File,
        tvdbIdForScoring: Int?,
    ): FindBestMatchResult {
        // Anime searches as a series; only a movie parse searches movies.
        val kind = if (parsedInfo.mediaType == MediaType.movie) TMDBMediaKind.MOVIE else TMDBMediaKind.SERIES
        var candidates = tmdb.search(kind, parsedInfo.title, parsedInfo.year).orEmpty()
        // A year-filtered search with no hits is retried without the year before giving up.
        if (candidates.isEmpty() && parsedInfo.year != null) candidates = tmdb.search(kind, parsedInfo.title, null).orEmpty()
        if (candidates.isEmpty()) throw RenamerError.TmdbLookupFailed(parsedInfo)
        // The TVDB hint becomes a preferred TMDB id only when a watchlist item has that TVDB id.
        val preferredTmdbId = tvdbIdForScoring?.let { tvdb ->
            (watchlistService?.items ?: emptyList()).firstOrNull { it.tvdbId == tvdb }?.tmdbId
        }
        val wanted = normalizeForBypassMatch(parsedInfo.title)
        // Scoring adds 1000 for the preferred id, 100 for an equal normalized title, 50 for a
        // prefix either way and 25 for containment. It adds 30 for the same year or 15 for one
        // year off, plus ln(1 + votes). Example: an exact title with the same year and 99 votes
        // scores about 134.6, beating a prefix title one year off with 10,000 votes at about 74.2.
        // The sort is stable, so ties keep TMDB's order.
        val ranked = candidates.sortedByDescending { candidate ->
            var score = 0.0
            if (candidate.id == preferredTmdbId) score += 1000
            val title = normalizeForBypassMatch(candidate.title)
            score += when {
                title == wanted -> 100.0
                title.startsWith(wanted) || wanted.startsWith(title) -> 50.0
                title.contains(wanted) || wanted.contains(title) -> 25.0
                else -> 0.0
            }
            val year = candidate.year?.toIntOrNull()
            val parsedYear = parsedInfo.year?.toIntOrNull()
            if (year != null && parsedYear != null) {
                score += when (kotlin.math.abs(year - parsedYear)) { 0 -> 30.0; 1 -> 15.0; else -> 0.0 }
            }
            score + kotlin.math.ln(1.0 + candidate.voteCount)
        }
        // ranked is never empty here, since an empty search threw above.
        var best = ranked.first()
        if (kind == TMDBMediaKind.MOVIE) {
            val namingYear = TMDBSearchResult.namingYear(best.year, parsedInfo.year?.toIntOrNull())
            // A movie's year may be replaced by namingYear's choice, as in the watchlist path.
            if (namingYear != best.year) best = best.replacingYear(namingYear)
        }
        AppLogger.debug("Best match for '$filename': '${best.title}' (${best.id}) of ${ranked.size} candidates")
        // The parsed info comes back unchanged and no track metadata is attached.
        return FindBestMatchResult(best, ranked, parsedInfo, null)
    }

    /** A search row built from a movie's or a series' TMDB details. */
    internal fun tmdbSearchResultFrom(details: Any?, kind: TMDBMediaKind): TMDBSearchResult = when (details) {
        is TMDBMovieDetails -> TMDBSearchResult(
            id = details.id, title = details.title, year = details.releaseDate?.take(4)?.takeIf { it.length == 4 },
            posterPath = details.posterPath, backdropPath = details.backdropPath, overview = details.overview,
            voteCount = details.voteCount ?: 0, kind = kind, releaseDate = details.releaseDate,
        )
        is TMDBTVDetails -> TMDBSearchResult(
            id = details.id, title = details.name, year = details.firstAirDate?.take(4)?.takeIf { it.length == 4 },
            posterPath = details.posterPath, backdropPath = details.backdropPath, overview = details.overview,
            voteCount = details.voteCount ?: 0, kind = kind, originalLanguage = details.originalLanguage,
            releaseDate = details.firstAirDate,
        )
        else -> throw RenamerError.FileNotProcessable("TMDB returned no details for this watchlist item.")
    }

    /**
     * The result for a chosen match: the target folder and file name from the settings' folders
     * and filename templates, the episode title from TMDB, and the file's audio languages.
     */
    internal suspend fun finalizeResult(
        chosen: TMDBSearchResult,
        alternatives: List<TMDBSearchResult>,
        url: File,
        parsed: ParsedInfo,
        scopeURL: File,
        cachedMetadata: MediaTrackMetadata? = null,
    ): RenamerResult {
        // A movie match names the file as a movie, and a movie parse matched to a series entry
        // becomes a series; otherwise the parse's series or anime type stands.
        val mediaType = when {
            chosen.kind == TMDBMediaKind.MOVIE -> MediaType.movie
            parsed.mediaType == MediaType.movie -> MediaType.series
            else -> parsed.mediaType
        }
        // Written back into the caller's ParsedInfo, so the result's parsedInfo, and any object a
        // caller passed in, carry the final type.
        parsed.mediaType = mediaType
        val season = parsed.season
        val episode = parsed.episode
        // The TMDB episode title is looked up only when the parse has none and both season and
        // episode are known.
        if (mediaType != MediaType.movie && season != null && episode != null && parsed.episodeTitle.isNullOrBlank()) {
            parsed.episodeTitle = episodeTitle(chosen.id, season, episode)
        }
        val template = when (mediaType) {
            MediaType.movie -> settings.movieFilenameTemplate
            MediaType.series -> settings.seriesFilenameTemplate
            MediaType.anime -> settings.animeFilenameTemplate
        }
        // Movies get no season or episode numbers in the template values even if the parse had
        // them. The title and episode title pass through sanitizedForFilename first.
        val values = FilenameTemplateRenderer.Values(
            title = AppRenamerEngineStatics.sanitizedForFilename(chosen.title),
            year = chosen.year,
            season = if (mediaType == MediaType.movie) null else season,
            episode = if (mediaType == MediaType.movie) null else episode,
            endEpisode = if (mediaType == MediaType.movie) null else parsed.endEpisode,
            airDate = parsed.airDate,
            episodeTitle = parsed.episodeTitle?.let { AppRenamerEngineStatics.sanitizedForFilename(it) },
            tmdbId = chosen.id,
            tags = ReleaseNameTags.parse(url.name),
            customTokens = settings.customFilenameTokens.map { it.text },
        )
        val stem = FilenameTemplateRenderer.render(template, mediaType, values)
        val ext = pathExtension(url.name)
        // The source extension is kept as written, case included; a name without one gets the bare
        // stem.
        val newName = if (ext.isEmpty()) stem else "$stem.$ext"

        // A blank or missing destination-folder setting falls back to the source file's own
        // folder, and destinationScopedURL is then null.
        val configuredRoot = settings.destinationFolder(mediaType.settingsType)?.takeIf { it.isNotEmpty() }?.let { File(it) }
        val root = configuredRoot ?: url.absoluteFile.parentFile
        // A movie's folder is "Title (Year)" as Radarr's; a series' is "Title", the folder Sonarr's
        // series path and its {Series Title} folder format name, so Sonarr finds what lands there.
        val showFolder = AppRenamerEngineStatics.sanitizedForFilename(
            if (chosen.year != null && mediaType == MediaType.movie) "${chosen.title} (${chosen.year})" else chosen.title,
        )
        // A movie goes to root/'Title (Year)'. A series in season 3 with both subfolder settings
        // on goes to root/'Title'/'Season 03', and anime with only the season setting on goes to
        // root/'Season 03'. No season folder is made when the season is null.
        val targetDirectory = when (mediaType) {
            MediaType.movie -> File(root, showFolder)
            MediaType.series, MediaType.anime -> {
                val seriesFolder = if (mediaType == MediaType.anime) settings.createSeriesSubfolderForAnime else settings.createSeriesSubfolderForTV
                val seasonFolder = if (mediaType == MediaType.anime) settings.createSeasonSubfolderForAnime else settings.createSeasonSubfolderForTV
                var dir = if (seriesFolder) File(root, showFolder) else root
                // Two digits, zero-padded: season 0 gives 'Season 00' and season 12 gives 'Season
                // 12'.
                if (seasonFolder && season != null) dir = File(dir, String.format(Locale.ROOT, "Season %02d", season))
                dir
            }
        }
        // Cached metadata wins. Otherwise Matroska-family files are parsed and the tracks whose
        // trackType is 2 are kept, and other files go through mediaProbe with 'und' for tracks
        // that lack a language code. A null answer from either gives an empty list.
        val audioLanguages = cachedMetadata?.audioLanguages
            ?: if (pathExtension(url.name).lowercase() in setOf("mkv", "mka", "webm")) {
                MatroskaTrackParser.parseTrackLanguages(url)?.filter { it.trackType == 2 }?.map { it.language }.orEmpty()
            } else {
                mediaProbe.audioTracks(url)?.map { it.languageCode ?: "und" }.orEmpty()
            }
        return RenamerResult(
            originalURL = url,
            newURL = File(targetDirectory, newName),
            targetDirectory = targetDirectory,
            securityScopedURL = scopeURL,
            destinationScopedURL = configuredRoot,
            chosenMatch = chosen,
            alternativeResults = alternatives,
            isAnime = mediaType == MediaType.anime,
            audioLanguages = audioLanguages,
            parsedInfo = parsed,
        )
    }

    /** The episode's TMDB title, from the season details cache when the season is there. */
    private suspend fun episodeTitle(seriesId: Int, season: Int, episode: Int): String? {
        // A cached season answers without a network call. Otherwise TMDB's episode details are
        // fetched through tryOrNull, and a title that isGenericEpisodeTitle accepts is dropped; a
        // cached title is returned without that check.
        seasonDetailsCache[seriesId]?.firstOrNull { it.seasonNumber == season }?.episodes
            ?.firstOrNull { it.episodeNumber == episode }?.name?.let { return it }
        return tryOrNull { tmdb.episodeDetails(seriesId, season, episode, "en-US") }?.name
            ?.takeUnless { AppRenamerEngineStatics.isGenericEpisodeTitle(it) }
    }

    // MARK: - Name parsing helpers

    /** The release group: "-GROUP" before the extension, or an anime "[Group]" prefix. */
    internal fun extractReleaseGroup(filename: String): String? {
        // The '-GROUP' form is tried first. 'Show.S01E02.1080p-GRP.mkv' gives 'GRP', and
        // 'Show-GRP[abc].mkv' also gives 'GRP'. '[SubGroup] Show - 05.mkv' falls through to the
        // bracket prefix and gives 'SubGroup'.
        val stem = deletingPathExtension(filename)
        Regex("-([A-Za-z0-9]{2,20})(?:\\[[^]]*])?$").find(stem)?.let { return it.groupValues[1] }
        return Regex("^\\[([^]]{2,30})]").find(stem)?.groupValues?.get(1)?.trim()
    }

    /** A season written as an ordinal: "2nd Season", "Second Season", "Season Two". */
    internal fun parseOrdinalSeason(text: String): Int? {
        // Three written forms are tried in order: a numeric ordinal such as '3rd Season', an
        // ordinal word up to 'tenth' before 'Season', and 'Season' followed by a number word up to
        // 'ten'. The words may be joined by a dot, underscore or space. Example:
        // 'Show.Second.Season.05' gives 2. Plain 'Season 2' is not read here.
        val words = listOf("first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth", "ninth", "tenth")
        val numbers = listOf("one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten")
        Regex("(?i)\\b(\\d{1,2})(?:st|nd|rd|th)[._ ]season\\b").find(text)?.let { return it.groupValues[1].toIntOrNull() }
        Regex("(?i)\\b(${words.joinToString("|")})[._ ]season\\b").find(text)?.let {
            return words.indexOf(it.groupValues[1].lowercase()) + 1
        }
        Regex("(?i)\\bseason[._ ](${numbers.joinToString("|")})\\b").find(text)?.let {
            return numbers.indexOf(it.groupValues[1].lowercase()) + 1
        }
        return null
    }

    /** A season written as a Roman numeral after the title ("Title II - 05", "Title.III.E02"). */
    internal fun parseRomanNumeralSeason(text: String): Int? {
        val numerals = listOf("I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X")
        // The numeral needs a separator before it. After it come separators, an optional dash, an
        // optional E, EP or S-plus-digit prefix, and then a digit. Matching is case-sensitive, so
        // 'ii' is ignored. Example: 'Title.III.E02' gives 3.
        val match = Regex("(?<=[._ ])(X|IX|VIII|VII|VI|V|IV|III|II|I)(?=[._ ]+(?:-[._ ]*)?(?:E|EP|S\\d)?\\d)").find(text)
            ?: return null
        return numerals.indexOf(match.value) + 1
    }

    /**
     * A title that may be an abbreviation the AI should expand: one word of two to six letters
     * written in capitals (or mixed capitals such as "AoT"), where the file names no year.
     */
    internal fun detectPotentialAcronym(title: String, filename: String, hasEpisode: Boolean): Boolean {
        // 'AoT' has three letters and two capitals, so it counts when the name carries an episode
        // or no year. 'Dune' has one capital and is refused, and 'NASA' in a name with a year and
        // no episode is refused. Digits, spaces or more than six characters rule a title out.
        val trimmed = title.trim()
        if (trimmed.length !in 2..6 || trimmed.contains(' ')) return false
        if (!trimmed.all { it.isLetter() }) return false
        val capitals = trimmed.count { it.isUpperCase() }
        if (capitals < 2) return false
        val hasYear = Regex("(?<!\\d)(19|20)\\d{2}(?!\\d)").containsMatchIn(filename)
        return hasEpisode || !hasYear
    }

    // MARK: - Move helpers

    /**
     * Checks the source can be played before it is moved: it exists, is readable and not empty,
     * and a Matroska file's EBML structure reads.
     */
    internal suspend fun runPreRenamePlaybackCheck(url: File, safeIO: Boolean, securityScopedURL: File): Boolean {
        // The Matroska check applies to '.mkv' only; other extensions pass once the file exists,
        // is readable and is not empty.
        val check = {
            url.isFile && url.canRead() && url.length() > 0 &&
                (pathExtension(url.name).lowercase() != "mkv" || MatroskaTrackParser.parseTrackLanguages(url) != null)
        }
        // safeIO moves the blocking checks to the IO dispatcher; applyRename already calls this
        // from it.
        val passed = if (safeIO) withContext(Dispatchers.IO) { check() } else check()
        if (!passed) AppLogger.warning("Playback check failed for '${url.name}' (scope ${securityScopedURL.path})")
        return passed
    }

    /**
     * [path] with every component below [base] made safe as a file name; [base] itself is kept as
     * it is, since the user chose it.
     */
    internal fun sanitizedPathForFileSystem(path: String, base: String): String {
        // Both paths are made absolute and normalized before they are compared.
        val target = File(path).absoluteFile.normalize()
        // A base that names a file is replaced by its folder.
        val root = File(base).absoluteFile.normalize().let { if (it.isFile) it.parentFile ?: it else it }
        // Paths on different roots cannot be relativized, and the target is then returned as it
        // is.
        val relative = try {
            root.toPath().relativize(target.toPath())
        } catch (_: IllegalArgumentException) {
            return target.path
        }
        // A target outside the base is returned as it is, without sanitizing.
        if (relative.toString().startsWith("..")) return target.path
        var out = root
        for (part in relative) {
            val name = part.toString()
            if (name.isEmpty()) continue
            // Each component below the base goes through sanitizedForFilename, and '_' is used
            // when a component comes out empty. Example: with base '/media', the path
            // '/media/A:B/Season 01' keeps '/media' and rewrites 'A:B' and 'Season 01' one by one.
            out = File(out, AppRenamerEngineStatics.sanitizedForFilename(name).ifEmpty { "_" })
        }
        return out.path
    }


    companion object {
        /**
         * Seconds a filled release-name map is kept before refreshSourceTitles rebuilds it.
         */
        const val sourceTitleCacheTTL = 120.0
        /**
         * Seconds an empty release-name map is kept, so a missing history is retried sooner.
         */
        const val sourceTitleEmptyCacheTTL = 20.0
        private const val HTTP_TOO_MANY_REQUESTS = 429
        private const val HTTP_SERVER_ERROR = 500
        internal val DISTANT_PAST: Instant = Instant.EPOCH
        /**
         * Files per AI normalization call in processBlock.
         */
        const val AI_BATCH_SIZE = 10


        // An empty title map expires sooner than a filled one.
        internal fun sourceTitleCacheExpired(ageSeconds: Double, isEmpty: Boolean): Boolean {
            // Example: an empty map aged 20.0 seconds has expired, while a filled one of the same
            // age has 100 seconds left.
            val expirySeconds = if (isEmpty) sourceTitleEmptyCacheTTL else sourceTitleCacheTTL
            return ageSeconds >= expirySeconds
        }

        // TMDB rate limits and server errors count as network failures; other TMDB errors don't.
        internal fun isNetworkClassFailure(error: Throwable): Boolean {
            // Example: a 503 or a 429 counts as a network failure and a 404 does not. Errors from
            // outside TMDB count only when they are OrgoNetworkException, ServerRetryException or
            // IOException.
            if (error is TMDBError.RequestFailed) {
                return error.statusCode >= HTTP_SERVER_ERROR || error.statusCode == HTTP_TOO_MANY_REQUESTS
            }
            return error is OrgoNetworkException || error is ServerRetryException || error is IOException
        }
    }
}

// An invalid pattern is logged and replaced by a regex that never matches.
internal fun safeRegex(pattern: String, options: Set<RegexOption> = emptySet()): Regex {
    // The replacement '(?!)' can never match, so a bad pattern turns its check into a miss instead
    // of an exception.
    return try {
        Regex(pattern, options)
    } catch (error: PatternSyntaxException) {
        AppLogger.error("Invalid regex pattern: $pattern - ${error.description}")
        Regex("(?!)")
    }
}

internal fun safeRegex(pattern: String, option: RegexOption): Regex =
    safeRegex(pattern, setOf(option))

/**
 * Unlike safeRegex, it logs nothing and returns null; callers chain with '?.', so a bad pattern
 * skips that step.
 */
internal fun compileOrNull(pattern: String, vararg options: RegexOption): Regex? =
    try {
        Regex(pattern, options.toSet())
    } catch (_: PatternSyntaxException) {
        null
    }

// Accepts only an optional sign followed by ASCII digits.
fun swiftInt(text: String): Int? {
    // Examples: '+7' gives 7 and '-3' gives -3, while '12a', '+', '' and digits from other scripts
    // give null. Overflowing values such as '99999999999' also give null through toIntOrNull.
    if (text.isEmpty()) return null
    val body = if (text[0] == '+' || text[0] == '-') text.substring(1) else text
    if (body.isEmpty()) return null
    if (!body.all { it in '0'..'9' }) return null
    return text.toIntOrNull()
}

fun isSwiftNumber(c: Char): Boolean {
    // Accepts decimal digits of any script, letter numbers such as Roman numeral characters, and
    // other numbers such as superscripts and fractions, which makes it wider than swiftInt's ASCII
    // check.
    val type = Character.getType(c).toByte()
    return type == Character.DECIMAL_DIGIT_NUMBER ||
        type == Character.LETTER_NUMBER ||
        type == Character.OTHER_NUMBER
}

fun graphemeCount(s: String): Int {
    // Counts user-perceived characters: an 'e' plus a combining accent counts as one, and an empty
    // string counts as zero.
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(s)
    var n = 0
    while (iterator.next() != BreakIterator.DONE) {
        n++
    }
    return n
}

// Returns the first n user-perceived characters of s.
fun graphemePrefix(s: String, n: Int): String {
    // Never cuts inside a character cluster. An n of zero gives an empty string, and an n beyond
    // the string's length gives the whole string.
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(s)
    var end = 0
    for (count in 0 until n) {
        val next = iterator.next()
        if (next == BreakIterator.DONE) break
        end = next
    }
    return s.substring(0, end)
}

// Trims whitespace but keeps line breaks and other vertical separators.
fun trimWhitespaces(s: String): String =
    s.trim {
        // Example: two spaces, then 'a b ', then a line break trims to 'a b ' followed by the line
        // break, because the break stops trimming at that end and the space before it stays.
        it.isWhitespace() && it != '\n' && it != '\r' && it != '\u2028' &&
            it != '\u2029' && it != '\u000B' && it != '\u000C' && it != '\u0085'
    }

fun pathExtension(name: String): String {
    // Only a dot after the first character counts: 'a.b.mkv' gives 'mkv', and '.hidden', 'name'
    // and 'name.' all give ''.
    val idx = name.lastIndexOf('.')
    return if (idx > 0) name.substring(idx + 1) else ""
}

fun deletingPathExtension(name: String): String {
    // Mirrors pathExtension: 'a.b.mkv' gives 'a.b', and '.hidden' stays whole.
    val idx = name.lastIndexOf('.')
    return if (idx > 0) name.substring(0, idx) else name
}

fun swiftSplit(s: String): List<String> =
    s.split(" ").filter { it.isNotEmpty() }

fun resultCacheKey(file: File): String =
    file.absoluteFile.normalize().path

fun fileSize(file: File): Long? =
    try {
        // Any failure, a missing file included, gives null rather than an exception.
        Files.size(file.toPath())
    } catch (_: Exception) {
        null
    }

fun secondsSince(since: Instant): Double =
    (Instant.now().toEpochMilli() - since.toEpochMilli()) / 1000.0

val Throwable.description: String
    get() = message ?: toString()
