package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBError
import java.io.File
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Audits Sonarr's existing library. Compares every series' configured
 * `seriesType`, `seasonFolder` and `path` against what the TMDB
 * classification and the configured library folders call for, so an
 * already-imported show that Sonarr put in the wrong place/shape can be
 * re-pointed without re-importing it or moving a single file.
 */
class ArrLibraryAudit(
    private val settings: SettingsStore,
    private val rules: LibraryRules?,
    private val now: () -> Long = { System.currentTimeMillis() },
    /** Whether the watchlist already classified this show as anime, for
     *  shows TMDB's details alone can't tell. */
    private val watchlistSaysAnime: (Int) -> Boolean = { false },
) {
    data class SeriesAudit(
        val findings: List<SeriesFinding>,
        val unchecked: Int,
        val total: Int,
        /** Titles of the `unchecked` series — no classification available yet. */
        val uncheckedTitles: List<String> = emptyList(),
    )

    data class SeriesFinding(
        val seriesId: Int,
        val title: String,
        val currentPath: String,
        val currentType: String,
        val kind: Kind,
    ) {
        sealed class Kind {
            /** Sonarr's record of where the files actually are doesn't
             *  match where the show should be. The fix re-points the
             *  record WITHOUT moving any media files — only applied
             *  when the media is observed under [expectedPath], so the
             *  record can't end up pointing at empty space. */
            data class WrongFolder(
                val expectedRoot: String,
                val expectedPath: String,
                val safe: Boolean,
            ) : Kind()

            /** Wrong anime/standard classification — fixed by changing
             *  the type. */
            data class SeriesType(val wanted: String) : Kind()

            /** Season-folder layout setting doesn't match policy —
             *  fixed by toggling `seasonFolder`. */
            data class SeasonFolder(val wanted: Boolean) : Kind()
        }

        /**
         * Stable per series and per kind, so one series can carry up to three separate findings at
         * once.
         */
        val id: String
            get() = when (kind) {
                is Kind.WrongFolder -> "series.$seriesId.folder"
                is Kind.SeriesType -> "series.$seriesId.type"
                is Kind.SeasonFolder -> "series.$seriesId.season"
            }
    }

    data class MovieFinding(
        val outsideLibrary: Int,
        val total: Int,
        val roots: List<String>,
    )

    /** A show's TMDB name and anime classification, held for the session. */
    private data class Known(val name: String, val isAnime: Boolean)

    private val classification = HashMap<Int, Known>()
    private val tmdbForTvdb = HashMap<Int, Int>()

    /**
     * A lookup that came back empty, not found or undecodable is remembered
     * for [FAILED_LOOKUP_RETENTION_MS] so a series that can't be classified
     * doesn't get re-fetched — and the budget re-burned — on every sweep.
     */
    private val failedAt = HashMap<String, Long>()

    private fun failedRecently(key: String): Boolean {
        val at = failedAt[key] ?: return false
        return now() - at < FAILED_LOOKUP_RETENTION_MS
    }

    /**
     * Look up via `fetch`, remembering an empty, not-found or undecodable
     * result under `key` for a while so it isn't retried every audit sweep.
     * A CancellationException is re-thrown so structured concurrency still
     * cooperates.
     */
    private suspend fun <T> lookup(key: String, fetch: suspend () -> T?): T? {
        try {
            val value = fetch()
            // A null from fetch counts as a failure and is remembered; a value clears any earlier
            // failure under the same key, so one success ends the retry wait.
            if (value != null) failedAt.remove(key) else failedAt[key] = now()
            return value
        } catch (e: CancellationException) {
            // Re-thrown ahead of the broad Exception catch below, which would otherwise swallow
            // cancellation.
            throw e
        } catch (error: TMDBError.RequestFailed) {
            // Only a 404 is remembered. Other request failures return null without recording, so
            // they are retried on the next sweep.
            if (error.statusCode == HTTP_NOT_FOUND) failedAt[key] = now()
            return null
        } catch (error: TMDBError.DecodingFailed) {
            failedAt[key] = now()
            return null
        } catch (error: Exception) {
            // Other errors are treated as transient and left unrecorded, so the next sweep tries
            // again.
            return null  // transient
        }
    }

    suspend fun auditSeries(
        api: ArrAPI,
        tmdb: TMDBClientProtocol?,
    ): SeriesAudit {
        val seriesList = ArrConfigEnforcer.objects(api.get("/api/v3/series"))
        var unchecked = 0
        val uncheckedTitles = mutableListOf<String>()
        val roots = try {
            ArrConfigEnforcer.objects(api.get("/api/v3/rootfolder"))
                .mapNotNull { it.optString("path").takeIf { path -> path.isNotEmpty() } }
        } catch (e: CancellationException) {
            // Cancellation is passed on; any other failure to read root folders leaves the list
            // empty instead of aborting the whole audit.
            throw e
        } catch (_: Exception) { emptyList() }
        val findings = mutableListOf<SeriesFinding>()
        var lookups = 0

        for (series in seriesList) {
            val id = series.optInt("id", 0)
            if (id <= 0) continue
            val path = series.optString("path").ifEmpty { continue }
            val title = series.optString("title").ifEmpty { "Series $id" }

            // Resolve a TMDB id — straight off the series, via the TVDB→TMDB
            // cache, or via a (budget-limited) TMDB lookup by TVDB id.
            var tmdbId = series.optInt("tmdbId", 0)
            if (tmdbId <= 0) {
                val tvdbId = series.optInt("tvdbId", 0)
                val key = "tvdb:$tvdbId"
                val cached = tmdbForTvdb[tvdbId]
                if (cached != null) {
                    tmdbId = cached
                } else if (tvdbId > 0 && tmdb != null && lookups < MAX_LOOKUPS && !failedRecently(key)) {
                    lookups++
                    tmdbId = lookup(key) { tmdb.findByExternalId(tvdbId.toString(), "tvdb_id").tvResults?.firstOrNull()?.id } ?: 0
                    if (tmdbId > 0) tmdbForTvdb[tvdbId] = tmdbId
                }
            }

            val type = series.optString("seriesType").ifEmpty { "standard" }

            // Classify the show (budget-limited) only if it hasn't been
            // classified yet; once resolved it stays resolved for the session.
            // Keyed by TMDB id, so several Sonarr entries of the same show
            // share one classification.
            val key = "tmdb:$tmdbId"
            // When tmdbId is still 0 this is skipped, and the show is reported as unchecked below.
            // A classified show costs no budget on later sweeps because the map persists for the
            // life of this object.
            if (classification[tmdbId] == null && tmdbId > 0 && tmdb != null
                && lookups < MAX_LOOKUPS && !failedRecently(key)) {
                lookups++
                val details = lookup(key) { tmdb.tvDetails(tmdbId) }
                if (details != null) {
                    classification[tmdbId] = Known(details.name, details.isLikelyAnime())
                }
            }

            // Unknown show => conclude nothing about its folder, type or
            // season layout; just report it as unchecked.
            val known = classification[tmdbId]
            if (known == null) { unchecked++; uncheckedTitles.add(title); continue }

            // Correctness checks — only for a resolved show.
            val isAnime = known.isAnime || watchlistSaysAnime(tmdbId)
            val wantedType = if (isAnime) "anime" else "standard"
            // A "daily" series is accepted for a standard show, so it's only
            // a mis-classification when the show is anime.
            val typeMismatch = type != wantedType && !(type == "daily" && !isAnime)
            if (typeMismatch) {
                findings.add(SeriesFinding(id, title, path, type,
                    SeriesFinding.Kind.SeriesType(wantedType)))
            }

            val wantedSeasonFolder =
                if (isAnime) settings.createSeasonSubfolderForAnime else settings.createSeasonSubfolderForTV
            // The setting is only compared when Sonarr reports a real boolean. An absent or
            // non-boolean value gives no finding.
            if (series.has("seasonFolder") && series.opt("seasonFolder") is Boolean
                && series.getBoolean("seasonFolder") != wantedSeasonFolder) {
                findings.add(SeriesFinding(id, title, path, type,
                    SeriesFinding.Kind.SeasonFolder(wantedSeasonFolder)))
            }

            // Placement uses the SonarrSeriesPath resolver — a missing
            // destination resolves to null, so an unconfigured library can't
            // trigger a repoint.
            val manageSubfolder =
                if (isAnime) settings.autoMoveAnime && settings.createSeriesSubfolderForAnime
                else settings.autoMoveSeries && settings.createSeriesSubfolderForTV
            val baseFolder = if (isAnime) settings.animeTargetFolder else settings.seriesTargetFolder
            val oppositeFolder = if (isAnime) settings.seriesTargetFolder else settings.animeTargetFolder
            val location = SonarrSeriesPath.library(
                known.name, isAnime, baseFolder, manageSubfolder, roots, oppositeFolder,
            ) ?: continue
            // Paths are compared through ArrPaths.same instead of string equality, so differences
            // the helper treats as equivalent do not raise a finding.
            if (!ArrPaths.same(location.path, path)) {
                // An unsafe finding is still reported so it can be shown; fix refuses to apply it.
                val safe = repointIsSafe(location.path, path, series)
                findings.add(SeriesFinding(id, title, path, type,
                    SeriesFinding.Kind.WrongFolder(location.root, location.path, safe)))
            }
        }

        if (unchecked > 0) {
            AppLogger.warning("Library audit: $unchecked of ${seriesList.size} series could not be checked (no classification yet)")
        }
        return SeriesAudit(findings, unchecked, seriesList.size, uncheckedTitles)
    }

    enum class MediaState { HasMedia, Empty, NotVisible }

    /** Whether a folder currently holds any media, as far as this process can
     *  see it; NotVisible when there are no library rules or the folder isn't
     *  a visible directory. */
    internal fun mediaState(folder: String): MediaState {
        val rules = this.rules ?: return MediaState.NotVisible
        val dir = File(folder)
        // A path that is missing, or that is a file, is NotVisible rather than Empty, so it never
        // counts as proof that the media has left.
        if (!dir.isDirectory) return MediaState.NotVisible
        // Walks the whole tree and stops at the first media file; a folder holding only non-media
        // files is Empty.
        return if (dir.walkTopDown().any { it.isFile && rules.isMedia(it) }) MediaState.HasMedia
        else MediaState.Empty
    }

    /** Re-pointing is safe only when the destination really holds media and
     *  the current folder doesn't. An invisible current folder falls back to
     *  Sonarr's own episode-file count. Sonarr's record must never end up
     *  pointing at space that has no media. */
    internal fun repointIsSafe(expectedPath: String, currentPath: String, series: JSONObject): Boolean {
        // The destination must be visibly holding media before anything else counts. An invisible
        // destination is treated the same as an empty one, so missing library rules always block a
        // re-point.
        if (mediaState(expectedPath) != MediaState.HasMedia) return false
        return when (mediaState(currentPath)) {
            MediaState.Empty -> true             // files really left the old spot
            // Media in both places cannot be settled by moving the record, so this case is never
            // auto-applied.
            MediaState.HasMedia -> false         // it's a DUPLICATE — needs a human, never auto
            MediaState.NotVisible -> {
                // Can't see the old spot from here — trust Sonarr's own count.
                (series.optJSONObject("statistics")?.opt("episodeFileCount") as? Number)?.toInt() == 0
            }
        }
    }

    // MARK: - Movies

    /** Movies aren't re-classified. This just reports movies sitting outside
     *  every configured library folder, without moving them. */
    suspend fun auditMovies(api: ArrAPI): MovieFinding {
        val movies = ArrConfigEnforcer.objects(api.get("/api/v3/movie"))
        val libraries = listOfNotNull(
            settings.moviesTargetFolder,
            settings.newMovieRuleTargetFolder,
        ) +
            settings.movieCategoryRules.map { it.targetDirectory } +
            settings.genreSortRules.map { it.targetDirectory } +
            settings.movieRatingRules.map { it.targetDirectory }
        // Blank rule targets are dropped so an empty directory setting cannot match every path.
        val meaningfulLibraries = libraries.filter { it.isNotBlank() }

        var outside = 0
        val roots = sortedSetOf<String>()
        var total = 0
        for (movie in movies) {
            val path = movie.optString("path").ifEmpty { continue }
            total++
            val inside = meaningfulLibraries.any { ArrPaths.isWithin(path, it) }
            if (!inside) {
                outside++
                roots.add(movie.optString("rootFolderPath").ifEmpty { File(path).parent ?: path })
            }
        }
        // total counts every movie returned, including those skipped for having no path.
        return MovieFinding(outsideLibrary = outside, total = movies.size, roots = roots.toList())
    }

    // MARK: - Fix

    /** Re-point Sonarr's record of where a series' files are WITHOUT
     *  moving any media. Sets seriesType/seasonFolder where needed via a
     *  straight GET-modify-PUT, or rootFolderPath+path for a re-point —
     *  that last one passes moveFiles=false so Sonarr only updates its own
     *  record. Throws when [SeriesFinding.Kind.WrongFolder] is unsafe to
     *  apply or when Sonarr didn't keep the change. */
    suspend fun fix(finding: SeriesFinding, api: ArrAPI) {
        // A response that is not a JSON object ends the fix silently, with no change and no error.
        val series = api.get("/api/v3/series/${finding.seriesId}") as? JSONObject ?: return
        var query = ""
        var change = ""

        when (val kind = finding.kind) {
            is SeriesFinding.Kind.WrongFolder -> {
                val currentPath = series.optString("path").ifEmpty { finding.currentPath }
                // The finding's safe flag was decided at audit time, so the media check runs again
                // against Sonarr's current path; files may have moved or appeared since, and a
                // stale true must not re-point the record at a folder with no media.
                if (!kind.safe || !repointIsSafe(kind.expectedPath, currentPath, series)) {
                    throw IntegrationError.Unknown(
                        "${finding.title}'s episodes are not all in ${kind.expectedPath} yet, so Sonarr's record stays where its files are")
                }
                series.put("rootFolderPath", kind.expectedRoot)
                series.put("path", kind.expectedPath)
                // moveFiles=false makes Sonarr update only its record and leave files on disk
                // where they are.
                query = "?moveFiles=false"
                change = "path from ${finding.currentPath} to ${kind.expectedPath} (moveFiles=false)"
            }
            is SeriesFinding.Kind.SeriesType -> {
                series.put("seriesType", kind.wanted)
                change = "seriesType from ${finding.currentType} to ${kind.wanted}"
            }
            is SeriesFinding.Kind.SeasonFolder -> {
                series.put("seasonFolder", kind.wanted)
                change = "seasonFolder to ${kind.wanted}"
            }
        }

        // The PUT sends the whole fetched object back with only the targeted field changed, so all
        // other settings are preserved.
        val saved = api.send("PUT", "/api/v3/series/${finding.seriesId}$query", series) as? JSONObject
        when (val kind = finding.kind) {
            is SeriesFinding.Kind.WrongFolder -> {
                // Sonarr's response is checked against the wanted value; a missing or unparsable
                // response counts as the change not being kept.
                if (!ArrPaths.same(saved?.optString("path") ?: "", kind.expectedPath)) {
                    throw IntegrationError.Unknown("Sonarr kept ${finding.title} at ${saved?.optString("path") ?: "?"}")
                }
            }
            is SeriesFinding.Kind.SeriesType -> if (saved?.optString("seriesType") != kind.wanted) {
                throw IntegrationError.Unknown("Sonarr kept ${finding.title}'s type")
            }
            is SeriesFinding.Kind.SeasonFolder -> if (saved?.opt("seasonFolder") != kind.wanted) {
                throw IntegrationError.Unknown("Sonarr kept ${finding.title}'s season folders")
            }
        }
        AppLogger.info("Library guard set Sonarr series '${finding.title}' $change")
    }

    companion object {
        /** Distinct TMDB lookups allowed per audit sweep. */
        const val MAX_LOOKUPS = 80

        /** How long a failed classification/resolution stays remembered before
         *  the audit is willing to retry it. */
        const val FAILED_LOOKUP_RETENTION_MS = 24 * 60 * 60 * 1000L

        private const val HTTP_NOT_FOUND = 404
    }
}
