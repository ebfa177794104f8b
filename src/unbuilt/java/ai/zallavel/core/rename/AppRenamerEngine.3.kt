package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import java.util.concurrent.CancellationException

class AppRenamerEngine(
    private val openAI: OpenAIClientProtocol,
) {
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
        val crossPattern = safeRegex("(?:^|[-. _])(\\d{1,2})x(\\d{1,3})(?:[-. _]|$)", RegexOption.IGNORE_CASE)

        // S00 special pattern (e.g. Foo S00E19 (Title))
        val specialPattern = safeRegex("(?:^|[-. _])s(00)[epsp. -]*(\\d{1,3})(?:[-. _]|$)", RegexOption.IGNORE_CASE)

        var localEpisode: Int? = null
        var localSeason: Int? = null
        var localSeasonIsSxxExx = false

        // The 1x01 pattern is only tried when there is no SxxExx match
        val standardMatch = standardPattern.find(originalFilename)
        // SxxExx takes precedence; the cross pattern is only searched when there is no standard
        // match. Both set localSeasonIsSxxExx.
        val episodeMatch = standardMatch ?: crossPattern.find(originalFilename)
        if (episodeMatch != null) {
            val sStr: String? = episodeMatch.groups[1]?.value
            val eStr: String? = episodeMatch.groups[2]?.value
            if (sStr != null && eStr != null) {
                localSeason = swiftInt(sStr)
                localEpisode = swiftInt(eStr)
                localSeasonIsSxxExx = true
            }
        }

        // Try season-hint "S1 - 05" or "S01 - 05" pattern
        // (e.g. "Show S1 - 05.mkv" means Season 1, Episode 5)
        if (localSeason == null) {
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
                // The patterns are tried in order and the first hit wins, so "Season - N" takes
                // priority over a bare " - N".
                for (pattern in flatEpPatterns) {
                    val epMatch = safeRegex(pattern, RegexOption.IGNORE_CASE).find(originalFilename)
                    epNum = epMatch?.groups?.get(1)?.value?.let { swiftInt(it) }
                    if (epNum != null) break
                }
                // An ordinal season without an episode number is discarded here; it can still be
                // applied later by the ordinal fallback.
                if (epNum != null) {
                    localSeason = ordinalSeason
                    localEpisode = epNum
                    AppLogger.info(
                        "Local parse found ordinal season + episode: $ordinalSeason Season, Episode $epNum from '$originalFilename'",
                    )
                }
            }
        }

        // Any local season/episode match returns early. Everything below (date detection, OVA
        // handling, acronym expansion, range parsing) never runs for these files.
        if (localSeason != null &&
            localEpisode != null
        ) {
            // The AI values are only logged here; the local numbers always win.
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
            // A parenthetical title is only read from the filename for season 0; other seasons
            // keep the AI episode title.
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
                    val isReleaseTag = releaseTagPatterns.any { pattern ->
                        Regex(pattern, RegexOption.IGNORE_CASE).containsMatchIn(candidate)
                    }
                    // The candidate needs at least 2 graphemes and must not be exactly a release
                    // tag, resolution or bare number, because the regex is anchored with ^...$.
                    if (candidate.isNotEmpty() && !isReleaseTag && graphemeCount(candidate) >= 2) {
                        filenameTitleForSxx = candidate
                        AppLogger.info("Extracted S00 episode title from filename parenthetical: '$filenameTitleForSxx'")
                    }
                }
            }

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
                    category = mappedCategory,
                )
            // Both flags are set only on this early-return path. The final result sets only
            // seasonExplicitInFilename, so seasonFromSxxExxPattern keeps its default.
            info.seasonExplicitInFilename = true // Local parse means season was explicit
            // Track whether season came from SxxExx pattern
            info.seasonFromSxxExxPattern = localSeasonIsSxxExx
            return info
        }

        // Date-based episode detection: AI sometimes assigns episode numbers to date-based files
        // (e.g., "2026.02.07.mp4"). Detect date patterns in the filename and suppress AI episode numbers.
        val datePattern = "(?:^|[._ -])((?:19|20)\\d{2})[.\\-_ ](0[1-9]|1[0-2])[.\\-_ ](0[1-9]|[12]\\d|3[01])(?:[._ -]|$)"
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
            return ParsedInfo(
                title = aiDetails.canonicalTitle ?: "",
                year = aiDetails.year,
                season = null,
                episode = null,
                endEpisode = null,
                episodeTitle = aiDetails.episodeTitle,
                category = mappedCategory,
                dateString = dateString,
            )
        }

        var finalSeason: Int? = null
        var finalEpisode: Int? = null
        var ovaEpisodeTitleFromFilename: String? = null // For OVA episode titles extracted from filename

        // Pre-scan for OVA indicators in filename
        val fileRange =
            originalFilename.lowercase()
        // These are plain substring checks on the lowercased name, so words containing "ova" (e.g.
        // "nova") also force season 0.
        val ovaKeywords = listOf("ova", "ncop", "nced", "special")

        if (ovaKeywords.any { fileRange.contains(it) }) {
            // Special keywords in the filename mean Season 0
            finalSeason = 0
            AppLogger.info("Detected special keyword in filename. Forcing season to 0.")

            // Try to extract specific episode number from the "OVA" context if present (e.g. "OVA 1")
            val ovaPattern = "(ova|ncop|nced|sp|special)\\s*[e]?\\s*(\\d{1,2})"
            safeRegex(ovaPattern).find(fileRange)?.value?.let { found ->
                safeRegex("\\d+").find(found)?.value?.let { swiftInt(it) }?.let { num ->
                    finalEpisode = num
                    AppLogger.info("Extracted episode $num from special pattern.")
                }
            }

            // Extract S00 episode title from filename parenthetical
            // Only when a special episode number is known
            if (finalSeason == 0 || aiDetails.season == 0) {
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
                    run {
                        val episodeTitlePattern2 = afterOvaPattern
                        val match = compileOrNull(episodeTitlePattern2, RegexOption.IGNORE_CASE)?.find(originalFilename)
                        match?.groups?.get(1)?.value?.trim()?.let { candidate ->
                            if (candidate.isNotEmpty() && !candidate.startsWith("(") && !candidate.startsWith("[")) {
                                val releaseTagPatterns2 =
                                    listOf(
                                        "^(?:BDRip|WEBRip|BluRay|HDTV|DVDRip|\\d{3,4}p|x26[45]|HEVC|AAC|FLAC|DTS|\\d{1,4})$",
                                    )
                                val isReleaseTag =
                                    releaseTagPatterns2.any {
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
                        // This needs a dash before the title. For example, "Show - Beach Day
                        // OVA.mkv" gives "Beach Day".
                        val beforeOvaPattern = "[-–]\\s+(.+?)\\s+(?:ova|special)(?:\\s|[\\[\\(]|\\.\\w{2,4}$)"
                        val match = compileOrNull(beforeOvaPattern, RegexOption.IGNORE_CASE)?.find(originalFilename)
                        match?.groups?.get(1)?.value?.trim()?.let { candidate ->
                            if (candidate.isNotEmpty() && !candidate.startsWith("(") && !candidate.startsWith("[")) {
                                val releaseTagPatterns3 =
                                    listOf(
                                        "^(?:BDRip|WEBRip|BluRay|HDTV|DVDRip|\\d{3,4}p|x26[45]|HEVC|AAC|FLAC|DTS|\\d{1,4})$",
                                    )
                                val isReleaseTag =
                                    releaseTagPatterns3.any {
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
                    val hasOvaOrSpecialKeyword =
                        ovaKeywords.any { keyword ->
                            originalFilename.lowercase().contains(keyword)
                        }
                    if (hasOvaOrSpecialKeyword) {
                        finalSeason = 0
                        // A confirmed special is mapped to series, not anime, unlike the OVA
                        // category.
                        MediaType.series
                    } else {
                        // Not a real special - treat as regular anime (Season 1+)
                        AppLogger.warning("AI classified as SPECIAL but filename lacks OVA/special keyword. Treating as regular anime instead of Season 0.")
                        MediaType.anime
                    }
                }
                // An UNKNOWN category counts as a series only when the AI returned a start
                // episode.
                AICategory.UNKNOWN -> if (aiDetails.episodeStart != null) MediaType.series else MediaType.movie
            }

        // Additional safety check: If a special keyword was detected but AI categorized as movie,
        // force to anime (OVA keywords) or series (other specials)
        if (finalSeason == 0 && finalCategory == MediaType.movie) {
            val isOvaKeyword = listOf("ova", "ncop", "nced").any { fileRange.contains(it) }
            finalCategory = if (isOvaKeyword) MediaType.anime else MediaType.series
            AppLogger.info("${if (isOvaKeyword) "OVA" else "Special"} keyword detected but AI categorized as movie. Overriding to $finalCategory (Season 0).")
        }

        // CRITICAL: Check if AI returned empty title
        val originalTitle = aiDetails.canonicalTitle ?: ""
        // An empty title aborts processing with FileNotProcessable, so the file is never moved or
        // renamed without a title.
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
                val expanded = openAI.expandAcronym(originalTitle, originalFilename)
                if (expanded != originalTitle) {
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
        // Values found locally take precedence over the AI values; the AI values only fill gaps.
        finalSeason = finalSeason ?: aiDetails.season
        finalEpisode = finalEpisode ?: aiDetails.episodeStart
        var finalEndEpisode = aiDetails.episodeEnd

        // Local parse override for episode ranges like "01 - 02"
        val rangePattern = "(\\d{1,4})\\s*-\\s*(\\d{1,4})"
        // Only the first "N - M" pair in the filename is used. A year followed by a number (e.g.
        // "2019 - 05") can also match here, and the guards below decide what happens to it.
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
                        // Digit-reuse only applies when the end is smaller than the start and
                        // shorter: "110-12" borrows the prefix "1" to give 112. "12-5" is not
                        // repaired, because it has no leading digit to borrow, so it falls to the
                        // later checks and is dropped as a range.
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

                        // An end below the start that could not be repaired is ignored entirely,
                        // and the AI episode values stay in place.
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

        if (finalEpisode == null && (finalCategory == MediaType.anime || finalCategory == MediaType.series)) {
            AppLogger.warning("AI did not return an episode number for '$originalFilename'. Attempting local regex fallback.")
            // Resolutions such as 1920x1080 are removed first, so their halves are never taken as
            // episode numbers.
            val manualScanFilename = "\\d{3,4}x\\d{3,4}".toRegex().replace(originalFilename, "") // remove resolution
            // The optional "$?" means the number does not need to be at the end of the name. The
            // negative lookahead rejects digits followed by 'p' or 'i', so resolutions like 1080p
            // are skipped. The last match wins, because episode numbers usually come after the
            // title.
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
                                // match.range includes the leading separator, so this character is
                                // the separator itself. A '.' preceded by a digit means the number
                                // continues a channel layout like "5.1".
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
                        // Only the values 0-8 are treated as channel continuations. For example,
                        // "DDP5 1" is rejected as an episode, but "DDP5 14" is accepted.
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
        // A value from 1900 to 2099 that equals the AI year is always cleared. Otherwise it is
        // cleared only when there is no season (or season 0) and no explicit "E1941" or " - 1941"
        // marker.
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
            val isSpecialCategory =
                ovaKeywords.any { keyword ->
                    fileRange.contains(keyword)
                }
            if (!isSpecialCategory) {
                AppLogger.warning("AI classified as $finalCategory but no episode number found after all extraction attempts. Reclassifying as movie.")
                finalCategory = MediaType.movie
            }
        }

        var seasonExplicitInFilename =
            seasonOverride == 0 && ovaKeywords.any { fileRange.contains(it) } // Special content already detected as season 0
        if (finalEpisode != null && (finalCategory == MediaType.anime || finalCategory == MediaType.series)) {
            // Try original filename first, then fall back to AI-simplified title.
            // When we use the title, the Roman numeral came from the filename (AI removed it),
            // so treat it as explicit.
            val parsedFromFilename = parseRomanNumeralSeason(originalFilename)
            // The title is checked only when the filename has no Roman numeral, so the filename
            // always takes precedence.
            val parsedFromTitle = if (parsedFromFilename == null) parseRomanNumeralSeason(originalTitle) else null
            val romanSeason = parsedFromFilename ?: parsedFromTitle

            if (romanSeason != null) {
                // A Roman numeral greater than 1 overrides any other season. A value of 1 only
                // fills an empty season, so "I" never downgrades a detected season 2.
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
            // This runs after the Roman check, so an ordinal greater than 1 can override a
            // Roman-derived season.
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
            val ep = finalEpisode ?: 0
            // Anime and series with episode numbers above 50 keep a null season on purpose; only
            // series with episodes up to 50 default to season 1.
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
            // Unlike the S00 extraction, this requires a title of 2-30 characters and no minimum
            // grapheme count.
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

        return ParsedInfo(
            title = expandedTitle,
            year = aiDetails.year,
            season = finalSeason,
            episode = finalEpisode,
            endEpisode = finalEndEpisode,
            episodeTitle = finalEpisodeTitle,
            category = finalCategory,
        ).also {
            it.seasonExplicitInFilename = seasonExplicitInFilename
            // The release group is always taken from the original filename, not from the AI
            // result.
            it.releaseGroup = extractReleaseGroup(originalFilename)
        }
    }
}
