package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.settings.SettingsStore
import kotlinx.coroutines.Job
import java.io.File

class RenameProcessingService(
    private val settings: SettingsStore,
    private val radarrService: CoordinatorRadarrServiceSeam? = null,
    private val sonarrService: CoordinatorSonarrServiceSeam? = null
) {
    private val lock = Any()
    private var processedURLs: Set<File> = emptySet()
    /** Normalized absolute paths of the source files that were renamed. */
    private var processedOriginalPaths: MutableSet<String> = mutableSetOf()

    // Dedup cache persistence. Mark state changes are coalesced into a
    // scheduled write; flushDedupCacheIfDirty writes pending changes at once.
    private var dedupCacheDirty = false
    private var dedupPersistTask: Job? = null

    fun markProcessed(url: File, originalURL: File? = null) {
        // Snapshot the threshold-check under the lock; run purgeStale() only
        // after unlocking (its per-file exists() probes would otherwise block
        // every concurrent caller waiting on the lock).
        val overCap = synchronized(lock) {
            // The set is replaced, not mutated, so anyone holding the previous Set reference never
            // sees it change.
            processedURLs = processedURLs + url
            // Paths are made absolute and normalized so the same file reached through different
            // relative paths dedups to one entry.
            recordOutputPath(url.absoluteFile.normalize().path)
            originalURL?.let {
                processedOriginalPaths.add(it.absoluteFile.normalize().path)
            }
            // Every mark is one dedup entry; persisting is scheduled so
            // bursts coalesce into one write.
            scheduleDedupPersistLocked()
            // Above 10000 entries, the cap check triggers a purge of entries whose files no longer
            // exist; a purge that removes nothing leaves the set over the cap, so every later mark
            // purges again.
            processedURLs.size > 10000
        }
        if (overCap) purgeStale()
    }

    /**
     * Synchronously flush the dedup cache if dirty, cancelling any pending
     * scheduled write first.
     */
    fun flushDedupCacheIfDirty() {
        val dirty: Boolean
        synchronized(lock) {
            // The pending write is cancelled before the flag is read, so the scheduled task cannot
            // write concurrently with the synchronous persist below.
            dedupPersistTask?.cancel()
            dedupPersistTask = null
            dirty = dedupCacheDirty
        }
        // The persist runs outside the lock so slow I/O doesn't block markProcessed; a mark
        // landing mid-write is then cleared as dirty at line 55 without being in this write.
        if (dirty) {
            persistDedupCache()
            synchronized(lock) { dedupCacheDirty = false }
        }
    }

    fun unmark(url: File) {
        synchronized(lock) {
            processedURLs = processedURLs - url
            // Only the original-path entry equal to this url is dropped; an original recorded
            // under a different source path stays.
            processedOriginalPaths.remove(url.absoluteFile.normalize().path)
        }
    }

    fun purgeStale() {
        synchronized(lock) {
            // exists() runs for every entry while holding the lock, so a large set stalls other
            // callers for the whole scan.
            val stale = processedURLs.filter { !it.exists() }.toSet()
            processedURLs = processedURLs - stale
        }
    }

    /**
     * True if this result should be treated as anime for this decision: either
     * the parse says so, or the watchlist item with the matched TMDB id is anime.
     */
    fun effectiveIsAnime(result: RenamerResult): Boolean {
        // A parsed anime flag wins outright; the watchlist is consulted only to upgrade a
        // non-anime parse.
        if (result.isAnime) return true
        // The first watchlist item with this TMDB id decides, whatever its media type, so a
        // non-anime item sharing the id returns false.
        val item = getWatchlistItems().firstOrNull {
            it.tmdbId == result.chosenMatch.id
        } ?: return false
        return item.mediaType == MediaType.anime
    }

    /**
     * The media type this decision should be treated as: anime when
     * [effectiveIsAnime] says so, otherwise the parsed media type.
     */
    fun effectiveMediaType(result: RenamerResult): MediaType =
        if (effectiveIsAnime(result)) MediaType.anime else result.parsedInfo.mediaType

    /**
     * Detect a language mismatch for the result's audio languages.
     *
     * Returns null when there is no mismatch. Otherwise returns the mismatch
     * info, with `allUndetermined = true` when audio languages were reported
     * but every one of them is undetermined ("und" or blank).
     */
    fun checkLanguageMismatch(result: RenamerResult): LanguageMismatchInfo? {
        val isAnime = effectiveIsAnime(result)
        if (!RenamerCoordinator.detectLanguageMismatch(
            audioLanguages = result.audioLanguages,
            isAnime = isAnime,
            preferredLanguage = settings.preferredAudioLanguage,
            allowOriginalLanguage = getEffectiveAnimeAllowOriginalLanguage(),
            originalLanguage = result.chosenMatch.originalLanguage,
            allowOriginalLanguageForForeignShows = settings.allowOriginalLanguageForForeignShows
        )) return null
        val meaningfulLangs = result.audioLanguages
            .map { RenamerCoordinator.normalizeLanguageCode(it) }
            .filter { it != "und" && it.isNotEmpty() }
        // Blank or "und" codes are dropped after normalizing. An empty input list is not
        // all-undetermined: ["und", ""] gives true, [] gives false.
        val allUndetermined = meaningfulLangs.isEmpty() && result.audioLanguages.isNotEmpty()
        return LanguageMismatchInfo(
            detectedLanguages = result.audioLanguages,
            preferredLanguage = settings.preferredAudioLanguage,
            isAllUndetermined = allUndetermined,
            mediaType = effectiveMediaType(result),
            tmdbId = result.chosenMatch.id
        )
    }

    /**
     * Single entry point for removing a language-mismatched file. Leaves it in
     * place when no replacement can be requested; otherwise removes it and
     * tells Radarr/Sonarr to blocklist it and search for a replacement.
     */
    suspend fun handleLanguageMismatch(
        info: LanguageMismatchInfo,
        result: RenamerResult,
        fileURL: File
    ): LanguageMismatchOutcome {
        val filename = fileURL.name
        AppLogger.warning("Language mismatch for '$filename'", "RP.1")

        // Resolve tracked state first. The route decision knows whether a
        // replacement can be requested; if it can't, the file stays put.
        // Removing it would leave nothing to watch AND nothing fetching another,
        // which is strictly worse than a wrong-language file.
        val watchlistItem = getWatchlistItems().firstOrNull {
            // Matching on TMDB id alone could hit a movie and a show sharing a number;
            // sharesTMDBNumbering keeps the lookup within one id space.
            it.tmdbId == info.tmdbId && sharesTMDBNumbering(it.mediaType, info.mediaType)
        }
        val route = replacementRoute(result, info.mediaType, watchlistItem)

        if (route is ReplacementRoute.Unavailable) {
            AppLogger.warning(
                "Wrong-language release '$filename' left in place: ${route.reason}, " +
                "so removing it would leave nothing to watch and nothing " +
                "fetching another."
            )
            return LanguageMismatchOutcome.Kept(reason = route.reason)
        }

        // Removal happens only after a usable route exists, so a deleted file always has a
        // replacement request behind it.
        val removal = removeUnplayableFile(fileURL)
        // A null removal means the file is still present, so nothing is blocklisted or searched;
        // asking for a replacement would leave two copies once it arrives.
        if (removal == null) {
            AppLogger.error(
                "Wrong-language release '$filename' could not be removed, so it has NOT been " +
                "blocklisted and no replacement was requested. The file is still in place."
            )
            return LanguageMismatchOutcome.RemovalFailed
        }

        return when (route) {
            is ReplacementRoute.Movie -> try {
                // The Movie route is only produced when a Radarr replacement can be requested; the
                // Unavailable early return above keeps the file otherwise, so the non-null
                // assertion relies on replacementRoute never yielding Movie without radarrService.
                val blocklisted = radarrService!!.blocklistAndSearch(route.tmdbId, route.connection)
                LanguageMismatchOutcome.Removed(
                    destinationName = removal.userDescription,
                    blocklistedBy = if (blocklisted) "Radarr" else null
                )
            } catch (e: Exception) {
                AppLogger.error(
                    "Radarr blocklist failed for TMDB ${route.tmdbId}: ${desc(e)}"
                )
                // The file is already gone at this point, so a failed blocklist still reports
                // Removed, just with no blocklister named.
                LanguageMismatchOutcome.Removed(destinationName = removal.userDescription, blocklistedBy = null)
            }
            is ReplacementRoute.Episode -> try {
                val blocklisted = sonarrService!!.blocklistAndSearchEpisode(
                    route.sonarrId, route.season, route.episode, route.connection
                )
                if (blocklisted) {
                    AppLogger.info(
                        "Sonarr blocklisted wrong-language release '$filename' and is searching for another"
                    )
                } else {
                    AppLogger.warning(
                        "Sonarr could not blocklist wrong-language release '$filename'; " +
                        "a replacement search was still requested"
                    )
                }
                LanguageMismatchOutcome.Removed(
                    destinationName = removal.userDescription,
                    blocklistedBy = if (blocklisted) "Sonarr" else null
                )
            } catch (e: Exception) {
                AppLogger.error(
                    "Sonarr blocklist failed for '$filename': ${desc(e)}"
                )
                LanguageMismatchOutcome.Removed(destinationName = removal.userDescription, blocklistedBy = null)
            }
            // Unreachable: the early return above already handled it.
            is ReplacementRoute.Unavailable -> LanguageMismatchOutcome.Kept(reason = route.reason)
        }
    }
}
