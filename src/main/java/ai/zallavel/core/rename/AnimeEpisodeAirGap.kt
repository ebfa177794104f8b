/*
 * Resolves a parsed season and episode pair against TMDB metadata, falling back through several
 * remapping strategies when the direct lookup fails or the season lies past TMDB's own numbering.
 * adjustEpisodeNumber is the only public entry point. It tries a direct episode lookup, then an
 * episode-group remap, then a cumulative walk over season episode counts, then clustering of all
 * episodes by air-date gaps, and finally the latest season. Each strategy returns a RemapResult or
 * null, and the caller attaches a note naming the strategy that succeeded. The object keeps only
 * immutable fields; every strategy reads the passed seriesDetails and issues its own client
 * requests.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBEpisode
import ai.zallavel.core.tmdb.TMDBEpisodeGroup
import ai.zallavel.core.tmdb.TMDBError
import ai.zallavel.core.tmdb.TMDBTVDetails
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.concurrent.CancellationException

object AnimeEpisodeAirGap {

    /**
     * STRICT resolution rejects impossible dates such as February 30 instead of adjusting them. It
     * needs the proleptic-year letter "uuuu", because "yyyy" would need an era under STRICT. A
     * single "M" or "d" accepts both "1" and "01".
     */
    private val tmdbDateFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("uuuu-M-d").withResolverStyle(ResolverStyle.STRICT)

    // Prefers groups with more episodes, then more sub-groups, then orders by name.
    private val groupSortComparator = Comparator<TMDBEpisodeGroup> { a, b ->
        if (a.episodeCount != b.episodeCount) {
            (b.episodeCount ?: 0).compareTo(a.episodeCount ?: 0)
        } else if (a.groupCount != b.groupCount) {
            (b.groupCount ?: 0).compareTo(a.groupCount ?: 0)
        } else {
            (a.name ?: "").compareTo(b.name ?: "")
        }
    }

    /**
     * Converts an air date to epoch seconds at UTC midnight so that gaps between dates can be
     * measured in seconds. Any parse failure, including an empty or malformed string, yields null,
     * and airDateBasedRemap then drops that episode.
     */
    private fun tmdbDate(airDate: String): Long? =
        try {
            LocalDate.parse(airDate, tmdbDateFormatter).atStartOfDay().toEpochSecond(ZoneOffset.UTC)
        } catch (_: Exception) {
            null
        }

    /**
     * remappingNote stays null when the direct lookup matches. The strategy branches of
     * adjustEpisodeNumber fill it through copy().
     */
    data class RemapResult(
        val season: Int,
        val episode: Int,
        val title: String?,
        val remappingNote: String? = null
    ) {
        companion object {
            /**
             * note and mappedNote carry the same from and to numbers. note puts the strategy name
             * first, and mappedNote puts it last.
             */
            fun note(fromSeason: Int, fromEpisode: Int, toSeason: Int, toEpisode: Int, strategy: String): String =
                "Remapped via $strategy: S${pad2(fromSeason)}E${pad2(fromEpisode)} → S${pad2(toSeason)}E${pad2(toEpisode)}"

            fun mappedNote(fromSeason: Int, fromEpisode: Int, toSeason: Int, toEpisode: Int, strategy: String): String =
                "Mapped S${pad2(fromSeason)}E${pad2(fromEpisode)} → S${pad2(toSeason)}E${pad2(toEpisode)} via $strategy"
        }
    }

    suspend fun adjustEpisodeNumber(
        using: TMDBClientProtocol,
        seriesId: Int,
        seriesDetails: TMDBTVDetails,
        parsedSeason: Int,
        parsedEpisode: Int,
        remapToTMDB: Boolean = true
    ): RemapResult? {
        AppLogger.debug("Episode mapping started", "ER.1")

        // PRIORITY 1: Direct match against the requested season/episode.
        val matchingSeason = seriesDetails.seasons?.firstOrNull { it.seasonNumber == parsedSeason }
        // A missing season or a null count becomes 0, which skips the direct-match block entirely.
        val reportedEpisodeCount = matchingSeason?.episodeCount ?: 0

        if (reportedEpisodeCount > 0 && parsedEpisode <= reportedEpisodeCount) {
            // The direct lookup runs only when the reported count covers the episode. For example,
            // season 1 with 24 episodes accepts E1 to E24, and E30 goes straight to the fallbacks.
            var episodeDetails: TMDBEpisode? = null
            var shouldUseExhaustedDirectResult = false

            try {
                episodeDetails = using.episodeDetails(seriesId, parsedSeason, parsedEpisode, language = "en-US")
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                // Any error other than an HTTP 404 leaves status null or non-404, so the parsed
                // numbers are still trusted. A 404 means TMDB has no such episode, so the code
                // looks for alternatives.
                val status = (error as? TMDBError.RequestFailed)?.statusCode
                shouldUseExhaustedDirectResult = status != 404
            }

            val episodeTitle = episodeDetails?.name
            if (!episodeTitle.isNullOrEmpty()) {
                return RemapResult(season = parsedSeason, episode = parsedEpisode, title = episodeTitle)
            }

            // For seasons above 1, an in-range episode with no title is accepted as is. Only
            // seasons 0 or 1 with a 404 or an empty title fall through to remapping, since a
            // season 1 hit may be an absolute number.
            if (parsedSeason > 1 || shouldUseExhaustedDirectResult) {
                AppLogger.warning("Episode match accepted with missing title", "ER.2")
                return RemapResult(season = parsedSeason, episode = parsedEpisode, title = null)
            }

            AppLogger.warning("Direct episode match invalid, trying alternatives", "ER.3")
        }

        // The highest positive season number, or 0 when no regular seasons are listed, so any
        // positive parsed season then counts as overflow.
        val maxSeasonNumber = seriesDetails.seasons
            ?.filter { (it.seasonNumber ?: 0) > 0 }
            ?.maxByOrNull { it.seasonNumber ?: 0 }
            ?.seasonNumber ?: 0

        // Overflow branch: the parsed season is beyond TMDB's numbering. For example, a parsed S04
        // exists only as part of a merged TMDB S03. Every path in this branch returns, and it
        // keeps the original numbers when all three strategies fail.
        if (parsedSeason > maxSeasonNumber) {
            AppLogger.debug("Season exceeds metadata range, checking alternate sources", "ER.4")

            episodeGroupBasedRemap(using, seriesId, seriesDetails, parsedSeason, parsedEpisode, remapToTMDB)?.let {
                AppLogger.debug("Episode remapped via alternate source", "ER.5")
                return it.copy(
                    remappingNote = RemapResult.note(parsedSeason, parsedEpisode, it.season, it.episode, "TMDB Episode Groups")
                )
            }

            AppLogger.debug("Episode Groups unavailable, trying absolute episode mapping", "ER.4")
            // Here parsedEpisode is treated as an absolute episode number across all seasons, and
            // the parsed season is ignored.
            absoluteEpisodeRemap(using, seriesId, parsedEpisode, seriesDetails)?.let {
                AppLogger.info("Merged-season absolute remap succeeded", "ER.10")
                return it.copy(
                    remappingNote = RemapResult.note(parsedSeason, parsedEpisode, it.season, it.episode, "merged-season absolute remap")
                )
            }

            airDateBasedRemap(using, seriesId, seriesDetails, parsedSeason, parsedEpisode)?.let {
                AppLogger.info("Air-date gap remap succeeded for overflow season", "ER.12")
                return it.copy(
                    remappingNote = RemapResult.note(parsedSeason, parsedEpisode, it.season, it.episode, "air-date gap detection")
                )
            }

            AppLogger.warning("Season not found in any source, keeping original numbers", "ER.6")
            return RemapResult(parsedSeason, parsedEpisode, null)
        }

        AppLogger.debug("Trying alternate episode source", "ER.7")

        episodeGroupBasedRemap(using, seriesId, seriesDetails, parsedSeason, parsedEpisode, remapToTMDB)?.let {
            AppLogger.debug("Episode remapped successfully", "ER.8")
            return it.copy(
                remappingNote = RemapResult.note(parsedSeason, parsedEpisode, it.season, it.episode, "TMDB Episode Groups")
            )
        }

        AppLogger.debug("Trying sequential episode resolution", "ER.9")
        absoluteEpisodeRemap(using, seriesId, parsedEpisode, seriesDetails)?.let {
            AppLogger.debug("Episode resolved via sequential walk", "ER.10")
            return it.copy(
                remappingNote = RemapResult.note(parsedSeason, parsedEpisode, it.season, it.episode, "cumulative season walk")
            )
        }

        AppLogger.warning("Sequential resolution failed, trying date-based approach", "ER.11")
        airDateBasedRemap(using, seriesId, seriesDetails, parsedSeason, parsedEpisode)?.let {
            AppLogger.debug("Episode resolved via date-based approach", "ER.12")
            return it.copy(
                remappingNote = RemapResult.note(parsedSeason, parsedEpisode, it.season, it.episode, "air-date gap detection")
            )
        }

        // Last resort: the episode is placed in the highest season, but only if that season
        // reports at least parsedEpisode episodes. A null number means there are no positive
        // seasons.
        val latestSeasonNumber = seriesDetails.seasons
            ?.filter { (it.seasonNumber ?: 0) > 0 }
            ?.maxByOrNull { it.seasonNumber ?: 0 }
            ?.seasonNumber
        val latestSeasonEpisodeCount = seriesDetails.seasons
            ?.firstOrNull { it.seasonNumber == latestSeasonNumber }
            ?.episodeCount ?: 0

        if (latestSeasonNumber == null || latestSeasonEpisodeCount < parsedEpisode) {
            AppLogger.warning("All episode resolution strategies exhausted, using original numbers", "ER.14")
            return RemapResult(parsedSeason, parsedEpisode, null)
        }

        val latestEpisodeDetails = tryOrNull {
            using.episodeDetails(seriesId, latestSeasonNumber, parsedEpisode, language = "en-US")
        }
        AppLogger.debug("Episode assigned to latest known season", "ER.13")
        // The title may be null if the lookup finds nothing. The result is returned anyway,
        // because the episode count already covers the number.
        return RemapResult(
            season = latestSeasonNumber,
            episode = parsedEpisode,
            title = latestEpisodeDetails?.name,
            remappingNote = "Remapped via fallback: assigned to latest season S${pad2(latestSeasonNumber)}E${pad2(parsedEpisode)}"
        )
    }

    /**
     * Resolves an absolute episode number by walking seasons in order and summing
     * their episode counts until the number falls within a season's range.
     */
    private suspend fun absoluteEpisodeRemap(
        using: TMDBClientProtocol,
        seriesId: Int,
        absoluteEpisode: Int,
        seriesDetails: TMDBTVDetails
    ): RemapResult? {
        // Specials (season 0) and seasons with no episodes are excluded, so the running sum counts
        // only regular episodes in season order.
        val sortedSeasons = seriesDetails.seasons
            ?.filter { (it.seasonNumber ?: 0) > 0 && (it.episodeCount ?: 0) > 0 }
            ?.sortedBy { it.seasonNumber ?: 0 }
            ?: return null

        if (sortedSeasons.isEmpty()) return null

        var cumulativeEpisodes = 0
        for (season in sortedSeasons) {
            val seasonNum = season.seasonNumber ?: continue
            val seasonEpisodeCount = season.episodeCount ?: continue
            // Example: seasons of 24 and 12 episodes with absolute 30. Season 1 is passed, so the
            // sum becomes 24. Then 30 ≤ 36 gives S2E6 (30 − 24).
            if (absoluteEpisode <= cumulativeEpisodes + seasonEpisodeCount) {
                val realEpisodeNum = absoluteEpisode - cumulativeEpisodes
                val episodeDetails = tryOrNull {
                    using.episodeDetails(seriesId, seasonNum, realEpisodeNum, language = "en-US")
                }
                val title = episodeDetails?.name
                if (!title.isNullOrEmpty()) {
                    return RemapResult(seasonNum, realEpisodeNum, title)
                }
                AppLogger.warning("Potential match found but details unavailable, extrapolating", "ER.16")
                // A range hit without a title stops the walk and falls through to extrapolation
                // into the last season. It does not return here.
                break
            } else {
                cumulativeEpisodes += seasonEpisodeCount
            }
        }

        val lastSeason = sortedSeasons.last()
        val lastSeasonNum = lastSeason.seasonNumber
        val lastSeasonEpisodeCount = lastSeason.episodeCount
        if (lastSeasonNum == null || lastSeasonEpisodeCount == null) {
            AppLogger.warning("Could not resolve episode number", "ER.15")
            return null
        }
        // Extrapolation treats every episode beyond the earlier seasons as belonging to the last
        // one. For example, seasons of 12 and 12 with absolute 30 give 30 − 12 = S2E18. This lets
        // a last season whose reported count is too low still be reached.
        val totalEpisodesBeforeLast = sortedSeasons.sumOf { it.episodeCount ?: 0 } - lastSeasonEpisodeCount
        val extrapolatedEpisode = absoluteEpisode - totalEpisodesBeforeLast
        AppLogger.debug("Episode beyond known range, extrapolating", "ER.17")
        val finalEpisodeDetails = tryOrNull {
            using.episodeDetails(seriesId, lastSeasonNum, extrapolatedEpisode, language = "en-US")
        }
        // Any returned details are accepted, even when the name is null.
        if (finalEpisodeDetails != null) {
            return RemapResult(lastSeasonNum, extrapolatedEpisode, finalEpisodeDetails.name)
        }
        AppLogger.warning("Could not resolve episode number", "ER.15")
        return null
    }

    private suspend fun episodeGroupBasedRemap(
        using: TMDBClientProtocol,
        seriesId: Int,
        seriesDetails: TMDBTVDetails,
        parsedSeason: Int,
        parsedEpisode: Int,
        remapToTMDB: Boolean = true
    ): RemapResult? {
        val groupListResponse = tryOrNull { using.episodeGroups(seriesId) } ?: return null
        // Only groups from pickBestGroup are considered. No suitable group, no id or a failed
        // details request returns null, and the caller moves to the next strategy.
        val bestGroup = pickBestGroup(groupListResponse.results ?: emptyList()) ?: return null
        val groupId = bestGroup.id ?: return null

        val groupDetailsResponse = tryOrNull { using.episodeGroupDetails(groupId) } ?: return null
        val seasonGroups = groupDetailsResponse.groups ?: return null
        AppLogger.debug("Episode group source selected", "ER.18")

        // A group whose first episode is in season 0 is treated as specials and dropped. A group
        // with no episodes defaults to 1 and is kept. The remaining groups are put in their listed
        // order.
        val actualSeasons = seasonGroups
            .filter { (it.episodes?.firstOrNull()?.seasonNumber ?: 1) != 0 }
            .sortedBy { it.order ?: 0 }
        AppLogger.debug("Episode group structure loaded", "ER.18")

        // parsedSeason indexes the sorted groups from 1. Zero, negative or too-large values return
        // null instead of throwing on the index.
        if (parsedSeason - 1 < 0 || parsedSeason - 1 >= actualSeasons.size) {
            AppLogger.warning("Season out of bounds for episode group", "ER.19")
            return null
        }

        // Example: group sizes of 12 and 13, with parsed S03E05, give 12 + 13 + 5 = 30.
        // Recomputing an absolute index lets an episode number larger than its group spill into
        // the following groups.
        val absoluteEpisode = (0 until (parsedSeason - 1)).sumOf { actualSeasons[it].episodes?.size ?: 0 } + parsedEpisode
        AppLogger.debug("Episode index computed", "ER.20")

        var currentAbsolute = 0
        for (seasonGroup in actualSeasons) {
            val episodes = seasonGroup.episodes ?: emptyList()
            // Skips whole groups until the absolute index falls inside one. If it exceeds every
            // group, the loop ends without a hit.
            if (absoluteEpisode > currentAbsolute + episodes.size) {
                currentAbsolute += episodes.size
                continue
            }

            // Converts the 1-based position inside the group to a 0-based list index.
            val idx = absoluteEpisode - currentAbsolute - 1
            if (idx in episodes.indices) {
                val ep = episodes[idx]
                val s = ep.seasonNumber
                val e = ep.episodeNumber
                if (s != null && e != null) {
                    val realEpisodeDetails = tryOrNull {
                        using.episodeDetails(seriesId, s, e, language = "en-US")
                    }
                    // The TMDB episode title is preferred, and the group entry's own name is used
                    // when the lookup gives none.
                    val title = realEpisodeDetails?.name ?: ep.name
                    // With remapToTMDB false, the group only confirms the episode and supplies its
                    // title, and the parsed numbering is returned unchanged.
                    return if (remapToTMDB) {
                        AppLogger.debug("Episode resolved via group data", "ER.21")
                        RemapResult(s, e, title)
                    } else {
                        AppLogger.debug("Episode resolved, keeping original numbering", "ER.22")
                        RemapResult(parsedSeason, parsedEpisode, title)
                    }
                }
            }
            // A hit with missing season or episode numbers stops the walk. Control then goes to
            // the cumulative season walk using the same absolute index.
            break
        }

        AppLogger.debug("Group data incomplete, falling back to default structure", "ER.23")
        return absoluteEpisodeRemap(using, seriesId, absoluteEpisode, seriesDetails)
    }

    private fun pickBestGroup(groups: List<TMDBEpisodeGroup>): TMDBEpisodeGroup? {
        // Only groups with type 6 are candidates; any other type returns null.
        val type6Groups = groups.filter { it.type == 6 }
        if (type6Groups.isEmpty()) return null

        // An exact name of "seasons", ignoring case, wins immediately, and the first such group in
        // list order is taken.
        type6Groups.firstOrNull { (it.name ?: "").lowercase() == "seasons" }?.let { return it }

        val seasonGroups = type6Groups.filter { (it.name ?: "").lowercase().contains("season") }
        return if (seasonGroups.isNotEmpty()) {
            // Among names containing "season", the comparator picks the group with the most
            // episodes, then the most sub-groups, then the alphabetically first name. A null count
            // compares as 0.
            seasonGroups.sortedWith(groupSortComparator).firstOrNull()
        } else {
            type6Groups.sortedWith(groupSortComparator).firstOrNull()
        }
    }

    private suspend fun airDateBasedRemap(
        using: TMDBClientProtocol,
        seriesId: Int,
        seriesDetails: TMDBTVDetails,
        parsedSeason: Int,
        parsedEpisode: Int
    ): RemapResult? {
        val seasonNumbers = seriesDetails.seasons?.mapNotNull { it.seasonNumber }?.filter { it > 0 } ?: emptyList()
        // One seasonDetails request runs per season concurrently. awaitAll keeps the results in
        // season order before flattening, and a season that yields nothing adds no episodes.
        val allEpisodes = coroutineScope {
            seasonNumbers.map { seasonNumber ->
                async { tryOrNull { using.seasonDetails(seriesId, seasonNumber) }?.episodes ?: emptyList() }
            }.awaitAll().flatten()
        }

        // Episodes without a parseable air date are dropped. The rest are sorted by date, so the
        // clusters below follow broadcast order rather than TMDB numbering.
        val episodesWithDates = allEpisodes.mapNotNull { episode ->
            val airDate = episode.airDate ?: return@mapNotNull null
            val date = tmdbDate(airDate) ?: return@mapNotNull null
            Pair(episode, date)
        }.sortedBy { it.second }

        if (episodesWithDates.isEmpty()) return null

        // 90 days is 7,776,000 seconds. A gap strictly greater than this starts a new season.
        val threeMonthsInSeconds = 90L * 24L * 60L * 60L
        val realSeasons = mutableListOf<MutableList<TMDBEpisode>>()
        var currentSeason = mutableListOf(episodesWithDates[0].first)

        for (i in 1 until episodesWithDates.size) {
            val previous = episodesWithDates[i - 1]
            val current = episodesWithDates[i]
            // Example: episodes on Jan 1 and Jan 8, then May 1, differ by 113 days. May 1
            // therefore opens the second date-derived season.
            if (current.second - previous.second > threeMonthsInSeconds) {
                realSeasons.add(currentSeason)
                currentSeason = mutableListOf(current.first)
            } else {
                currentSeason.add(current.first)
            }
        }
        // The final open cluster is added after the loop, so there is always at least one season
        // here.
        realSeasons.add(currentSeason)

        // parsedSeason and parsedEpisode index the date clusters from 1, not TMDB's seasons.
        // Out-of-range values in either position return null.
        if (parsedSeason <= 0 || parsedSeason > realSeasons.size) {
            return null
        }

        val targetSeason = realSeasons[parsedSeason - 1]
        if (parsedEpisode <= 0 || parsedEpisode > targetSeason.size) {
            return null
        }

        val targetEpisode = targetSeason[parsedEpisode - 1]

        val finalSeason = targetEpisode.seasonNumber ?: return null
        val finalEpisode = targetEpisode.episodeNumber ?: return null
        // The TMDB numbers stored on the chosen episode are returned, and a missing number on it
        // returns null.
        return RemapResult(finalSeason, finalEpisode, targetEpisode.name)
    }
}
