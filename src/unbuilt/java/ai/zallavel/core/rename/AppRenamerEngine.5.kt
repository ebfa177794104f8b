package ai.zallavel.core.rename

internal class AppRenamerEngine(
    private val watchlistService: WatchlistServiceSeam? = null,
    var sourceTitleToWatchlistItem: MutableMap<String, RenameWatchlistItem> = mutableMapOf(),
) {
    // --- Local episode number parser ---

    internal fun localParseEpisode(filename: String): LocalEpisodeParse? {
        // S01E01-E05 or S01E01-05 (multi-episode)
        val multiEpPatterns = listOf(
            "[._ -][Ss](\\d{1,2})[Ee](\\d{1,3})-[Ee]?(\\d{1,3})",
            "[._ -][Ss](\\d{1,2})[Ee](\\d{1,3})[Ee](\\d{1,3})",
            "[._ -](\\d{1,2})[Xx](\\d{1,3})-(\\d{1,3})",
        )

        // Order matters: multi-episode forms are tried before single-episode ones, since "S01E01"
        // is also a prefix of "S01E01-E05".
        for (pattern in multiEpPatterns) {
            val re = safeRegex(pattern)
            val m = re.find(filename) ?: continue
            // Groups are non-null only for groups that took part in the match, so these null
            // checks also cover a swiftInt result that failed to parse.
            val season = m.groups[1]?.value?.let { swiftInt(it) }
            val ep = m.groups[2]?.value?.let { swiftInt(it) }
            val epEnd = m.groups[3]?.value?.let { swiftInt(it) }
            // A range is kept only when the end exceeds the start; "S01E05-03" falls through and
            // is then read as a single episode S01E05 by the next loop.
            if (season != null && ep != null && epEnd != null && epEnd > ep) {
                return LocalEpisodeParse(season = season, episode = ep, episodeEnd = epEnd)
            }
        }

        // S01E01 / 1x01 (single episode)
        val patterns = listOf(
            "[._ -][Ss](\\d{1,2})[Ee](\\d{1,3})",
            "[._ -](\\d{1,2})[Xx](\\d{1,3})",
        )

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
        val packedRangeRe = safeRegex(packedRangePattern)
        val packedM = packedRangeRe.find(filename)
        if (packedM != null) {
            val s = packedM.groups[1]?.value?.let { swiftInt(it) }
            val e = packedM.groups[2]?.value?.let { swiftInt(it) }
            val eEnd = packedM.groups[3]?.value?.let { swiftInt(it) }
            // Worked example: "Show 101-12" gives s=1, e=1, eEnd=12; "Show 100-12" is rejected
            // because e=0 falls outside 1..99.
            if (s != null && e != null && eEnd != null && s in 1..9 && e in 1..99) {
                return LocalEpisodeParse(season = s, episode = e, episodeEnd = eEnd)
            }
        }

        // Daily show / talk show date: 2026.04.23, 2026-04-23, 2026 01 15
        val datePattern = "(?:^|[._ -])((?:19|20)\\d{2})[.\\-_ ](0[1-9]|1[0-2])[.\\-_ ](0[1-9]|[12]\\d|3[01])(?:[._ -]|\$)"
        val dateRe = safeRegex(datePattern)
        val dateM = dateRe.find(filename)
        if (dateM != null) {
            val year = dateM.groups[1]?.value
            val month = dateM.groups[2]?.value
            val day = dateM.groups[3]?.value
            if (year != null && month != null && day != null) {
                // Month and day keep their zero padding from the match, so "2026.04.23" becomes
                // "2026-04-23".
                return LocalEpisodeParse(airDate = "$year-$month-$day")
            }
        }

        // Season parsed from an ordinal in the filename; applied to the absolute numbers below.
        val ordinalSeasonFromFilename = parseOrdinalSeason(filename)

        // Absolute episode range: - 9219-9234 (checked before single absolute numbers)
        val absoluteRangePattern = "[._ ]-[._ ](\\d{2,4})-(\\d{2,4})(?:[._ v\\[]|\$)"
        val absRangeRe = safeRegex(absoluteRangePattern)
        val absRangeM = absRangeRe.find(filename)
        if (absRangeM != null) {
            val absStart = absRangeM.groups[1]?.value?.let { swiftInt(it) }
            val absEnd = absRangeM.groups[2]?.value?.let { swiftInt(it) }
            if (absStart != null && absEnd != null && absEnd > absStart) {
                // With an ordinal season the range is read as episodes within that season rather
                // than absolute numbers.
                if (ordinalSeasonFromFilename != null) {
                    return LocalEpisodeParse(season = ordinalSeasonFromFilename, episode = absStart, episodeEnd = absEnd)
                }
                return LocalEpisodeParse(absoluteNumber = absStart, absoluteNumberEnd = absEnd)
            }
        }

        // Absolute episode patterns: " - 1092 v2", " - 9213", or " E1085"
        val absolutePatterns = listOf(
            "[._ ]-[._ ](\\d{2,4})(?:[._ v\\[]|\$)",
            "[._ ][Ee](\\d{2,4})(?:[._ \\[]|\$)",
        )

        for (pattern in absolutePatterns) {
            val re = safeRegex(pattern)
            val m = re.find(filename) ?: continue
            // A non-numeric capture skips to the next pattern rather than ending the search.
            val abs = m.groups[1]?.value?.let { swiftInt(it) } ?: continue
            if (ordinalSeasonFromFilename != null) {
                // Ordinal season present: the number is the episode within that season
                return LocalEpisodeParse(season = ordinalSeasonFromFilename, episode = abs)
            }
            return LocalEpisodeParse(absoluteNumber = abs)
        }

        // Anime-style hyphen separator: "Show-123 [WEBDL]" — no spaces around hyphen.
        // Allows 1–3 digits.
        // Guards: preceding word must be ≥2 alpha chars and NOT a structural keyword
        // (prevents false positives from "Part-1", "Vol-2", "Season-1", etc.).
        val animeHyphenRangePattern = "([a-zA-Z]{2,})-(\\d{1,3})-(\\d{1,3})(?:\\s+[\\[\\(]|\\s*\$|[._ ])"
        val animeHyphenRangeRe = safeRegex(animeHyphenRangePattern)
        val animeHyphenRangeM = animeHyphenRangeRe.find(filename)
        if (animeHyphenRangeM != null) {
            val precedingWord = animeHyphenRangeM.groups[1]?.value
            val animeStart = animeHyphenRangeM.groups[2]?.value?.let { swiftInt(it) }
            val animeEnd = animeHyphenRangeM.groups[3]?.value?.let { swiftInt(it) }
            if (precedingWord != null && animeStart != null && animeEnd != null && animeEnd > animeStart) {
                val lower = precedingWord.lowercase()
                val structuralKeywords = setOf("part", "cour", "vol", "volume", "disc", "disk", "cd", "movie", "film", "season", "batch", "pack", "bit", "flac")
                // Keywords are compared lowercased, so "PART-1" and "Part-1" are both rejected.
                if (lower !in structuralKeywords) {
                    if (ordinalSeasonFromFilename != null) {
                        return LocalEpisodeParse(season = ordinalSeasonFromFilename, episode = animeStart, episodeEnd = animeEnd)
                    }
                    return LocalEpisodeParse(absoluteNumber = animeStart, absoluteNumberEnd = animeEnd)
                }
            }
        }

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
                    return LocalEpisodeParse(absoluteNumber = animeNum)
                }
            }
        }

        // Null means no pattern produced a usable season, episode, absolute number or air date.
        return null
    }

    // --- Bypass matching helpers ---

    internal fun normalizeForBypassMatch(s: String): String {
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
        // Output is lowercased and trimmed with single spaces, so two strings compare equal
        // regardless of separators, tags or case.
        return trimWhitespaces(n).lowercase()
    }

    internal fun matchToWatchlistItem(filename: String): RenameWatchlistItem? {
        // Without a watchlist service the list is empty and only the sourceTitle map can produce a
        // match.
        val list = watchlistService?.getItems() ?: emptyList()

        // Pass 1: explicit TMDB token in the filename
        MovieTmdbToken.watchlistItem(filename, list)?.let { return it }

        // The extension is removed and any TMDB token stripped before matching, so both never take
        // part in title comparison.
        val base = MovieTmdbToken.stripped(deletingPathExtension(filename)).lowercase()

        // Pass 2: sourceTitle bypass match — exact then token-subset
        if (sourceTitleToWatchlistItem.isNotEmpty()) {
            // The raw lowercased name is tried first and the normalized name second; an exact hit
            // on either variant returns at once.
            val variants = listOf(
                base to { s: String -> s.lowercase() },
                normalizeForBypassMatch(base) to { s: String -> normalizeForBypassMatch(s) },
            )
            for ((nameKey, normalizer) in variants) {
                // Subset matches are keyed by item id, so several source titles pointing at the
                // same item count as one match.
                val matches = mutableMapOf<String, RenameWatchlistItem>()
                for ((st, item) in sourceTitleToWatchlistItem) {
                    val stKey = normalizer(st)
                    if (stKey == nameKey) return item // exact
                    if (WatchlistBypassMatch.namesMatch(nameKey, stKey)) matches[item.id] = item // subset
                }
                matches.values.singleOrNull()?.let { return it }
                // More than one distinct subset match ends the search with null instead of falling
                // through to prefix matching.
                if (matches.size > 1) return null // ambiguous
            }
        }

        // Pass 3: title prefix match.
        // The rest of the filename after the title prefix must pass titleSuffixIsRelease.
        // Longest title wins — "Dune Part Two" beats "Dune" on "Dune Part Two 2026".
        val normalized = normalizeForBypassMatch(base)

        fun bestPrefixMatch(candidates: List<RenameWatchlistItem>): RenameWatchlistItem? {
            var best: RenameWatchlistItem? = null
            var bestLen = 0
            for (item in candidates) {
                val titleNorm = normalizeForBypassMatch(item.title)
                // Minimum grapheme gate: guard against spurious prefix matches from short titles.
                if (graphemeCount(titleNorm) < 3) continue
                if (normalized.startsWith(titleNorm)) {
                    // substring uses UTF-16 length of titleNorm, which is exact here because
                    // startsWith already matched that prefix.
                    val afterTitle = normalized.substring(titleNorm.length)
                    if (WatchlistBypassMatch.titleSuffixIsRelease(afterTitle)) {
                        val len = graphemeCount(titleNorm)
                        // Strictly greater keeps the first of equal-length titles, so list order
                        // breaks ties.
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

        bestPrefixMatch(allWithArr)?.let { return it }

        return null
    }
}
