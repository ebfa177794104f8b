package ai.zallavel.core.rename

import ai.zallavel.core.settings.DuplicateFileHandlingPolicy
import ai.zallavel.core.settings.SettingsStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RenameProcessingService(
    private val engine: AppRenamerEngine,
    private val settings: SettingsStore,
    private val statistics: StatisticsStore,
    private val plexService: PlexServiceSeam? = null,
    private val subtitleService: SubtitleServiceSeam? = null,
    private val scope: CoroutineScope,
) {
    private val lock = Any()
    private val destinationClaims = HashMap<String, RenameSource>()

    // ── Destination Claims ────────────────────────────────────────────────────────

    internal suspend fun claimDestination(newURL: File, source: RenameSource): String {
        // The claim key is the destination directory plus the base name without extension, so
        // "Show.mkv" and "Show.srt" in one folder compete for the same claim.
        val normalizedDest = newURL.absoluteFile.normalize()
        val destDir = normalizedDest.parentFile
        val destBase = newURL.nameWithoutExtension
        val claim = File(destDir, destBase).path

        // A reconciler never waits. It fails at once with RenameClaimError if any source,
        // including another reconciler, already holds the key.
        if (source == RenameSource.reconciler) {
            synchronized(lock) {
                if (destinationClaims[claim] != null) {
                    throw RenameClaimError(claim)
                }
                destinationClaims[claim] = source
            }
            return claim
        }

        // Non-reconciler: wait up to 120 seconds if reconciler holds it
        var waitedSeconds = 0
        while (true) {
            synchronized(lock) {
                // The counter counts 500 ms polls, not seconds, so 240 polls is about 120 seconds.
                // After that, the caller takes the claim even though the reconciler still holds
                // it.
                if (destinationClaims[claim] == RenameSource.reconciler && waitedSeconds < 240) {
                    return@synchronized
                }
                // This also overwrites a claim held by another non-reconciler source, because only
                // reconciler claims make the caller wait.
                destinationClaims[claim] = source
                return claim
            }
            delay(500L)
            waitedSeconds++
        }
    }

    internal fun releaseDestination(claim: String, source: RenameSource) {
        synchronized(lock) {
            // A claim is removed only if the stored source still matches. A reconciler whose claim
            // was taken over after the timeout therefore does not remove the new holder's entry.
            if (destinationClaims[claim] == source) {
                destinationClaims.remove(claim)
            }
        }
    }

    // ── Apply Rename ──────────────────────────────────────────────────────────────

    suspend fun applyRename(initialResult: RenamerResult, source: RenameSource): RenameRecord {
        // Both paths are made absolute and normalized first, so relative or "."/".." spellings of
        // the same file count as a no-op.
        val isNoOp = initialResult.originalURL.absoluteFile.normalize() == initialResult.newURL.absoluteFile.normalize()

        // Nothing is moved for a no-op rename, so no destination claim is needed
        if (isNoOp) {
            return applyRenameClaimed(initialResult, source, isNoOpRename = true)
        }

        val claim = claimDestination(initialResult.newURL, source)
        // The finally block releases the claim even when the rename throws or the coroutine is
        // cancelled.
        try {
            return applyRenameClaimed(initialResult, source, isNoOpRename = false)
        } finally {
            releaseDestination(claim, source)
        }
    }

    private suspend fun applyRenameClaimed(
        initialResult: RenamerResult,
        source: RenameSource,
        isNoOpRename: Boolean,
    ): RenameRecord {
        var result = initialResult

        if (!isNoOpRename) {
            val isAutomatic = source.isAutomatic
            // Automatic sources cannot keep both copies. KEEP_BOTH is treated as REPLACE_IF_LARGER
            // for them.
            val policy = if (isAutomatic && settings.duplicateFileHandlingPolicy == DuplicateFileHandlingPolicy.KEEP_BOTH) {
                DuplicateFileHandlingPolicy.REPLACE_IF_LARGER
            } else {
                settings.duplicateFileHandlingPolicy
            }

            val effectiveIsAnime = effectiveIsAnime(result)
            // A preferred audio language is passed only for anime when original-language audio is
            // not allowed. Otherwise it is null.
            val preferredLanguage = if (effectiveIsAnime && !getEffectiveAnimeAllowOriginalLanguage()) {
                settings.preferredAudioLanguage
            } else {
                null
            }

            val newURL = engine.applyRename(result, policy, isAutomatic, preferredLanguage)
            // The engine may return a different path than requested, so later steps use the
            // returned URL.
            result = result.copy(newURL = newURL)
        }

        markProcessed(result.newURL, result.originalURL)

        val record = RenameRecord(
            oldURL = result.originalURL,
            newURL = result.newURL,
            tmdbId = result.chosenMatch.id,
        )

        val mediaType = effectiveMediaType(result)

        // Record statistics
        val statsTitle = if (mediaType == MediaType.series || mediaType == MediaType.anime) {
            result.chosenMatch.title
        } else null
        statistics.recordRename(
            mediaType = mediaType,
            seriesTitle = statsTitle,
            episodeCount = 1,
            isManualFix = true,
        )
        statistics.recordRenameHistoryEntry(result.originalURL.name, result.newURL.name, mediaType)

        // Plex hook for movies (non-no-op only)
        if (mediaType == MediaType.movie && !isNoOpRename) {
            // The path and service are copied into locals before launching, so the coroutine uses
            // these values.
            val capturedPath = result.newURL.path
            val capturedPlex = plexService
            if (capturedPlex != null) {
                scope.launch {
                    notifyPlexMovieRenamed(capturedPlex, capturedPath)
                }
            }
        }

        // Post-rename watchlist + unmonitor
        val capturedResult = result
        val capturedType = mediaType
        // This runs for no-op renames too, unlike the Plex hook.
        scope.launch {
            postRenameWatchlistAndUnmonitor(capturedResult, capturedType, source)
        }

        // Auto-subtitle wiring
        val isForeignSubtitleFallbackNeeded = settings.foreignLanguageSubtitleFallback &&
            result.chosenMatch.originalLanguage?.lowercase()
                ?.takeIf { it.isNotEmpty() }
                ?.let { it != settings.preferredAudioLanguage.lowercase() } == true

        if (subtitleService != null && (settings.autoDownloadSubtitles || isForeignSubtitleFallbackNeeded)) {
            val capturedId = result.chosenMatch.id
            val capturedTitle = result.chosenMatch.title
            val parsedInfo = result.parsedInfo
            // Settings are read now, so a later settings change does not affect this download.
            val capturedSubLang = settings.subtitleLanguage
            val capturedSub = subtitleService
            val capturedNewURL = result.newURL
            val isEpisodic = mediaType == MediaType.series || mediaType == MediaType.anime
            // Original season and episode numbers take priority over parsed ones. Movies get null
            // for both.
            val capturedSeason = if (isEpisodic) parsedInfo.originalSeason ?: parsedInfo.season else null
            val capturedEpisode = if (isEpisodic) parsedInfo.originalEpisode ?: parsedInfo.episode else null

            val selfRef = this
            scope.launch(Dispatchers.IO) {
                downloadSubtitlesForRename(
                    subtitleService = capturedSub,
                    id = capturedId,
                    season = capturedSeason,
                    episode = capturedEpisode,
                    fmtTitle = capturedTitle,
                    mediaFileURL = capturedNewURL,
                    subtitleLanguage = capturedSubLang,
                    processingService = selfRef,
                )
            }
        }

        return record
    }

}
