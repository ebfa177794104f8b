/*
 * Fills gaps in a media item's metadata from TMDB in two steps: fetchMetadata builds an
 * EnrichedMetadata snapshot, then apply copies it into an EnrichableItem only where the item's
 * fields are still empty. A positive ID goes straight to the details endpoint for the kind.
 * Otherwise the title loses a trailing "(yyyy)", is searched, and the best match's ID goes back
 * through the same details lookup.
 */
package ai.zallavel.core.tmdb

import ai.zallavel.core.logging.AppLogger
import java.util.concurrent.CancellationException

/**
 * Fills missing metadata (TMDB ID, poster, backdrop, overview, genres) using the
 * title- or ID-driven TMDB endpoints. Best-effort — failures are logged and
 * surfaced as `null`, never thrown into the caller's pipeline.
 */
object TMDBMetadataEnricher {

    /**
     * The fields apply may write; a tmdbId of 0 marks an item with no known ID.
     */
    interface EnrichableItem {
        var tmdbId: Int
        var posterPath: String?
        var backdropPath: String?
        var overview: String?
        var genres: List<String>
    }

    data class EnrichedMetadata(
        val posterPath: String?,
        val backdropPath: String?,
        val overview: String?,
        val genres: List<String>,
        val tmdbId: Int
    )

    suspend fun fetchMetadata(
        tmdbId: Int,
        title: String,
        year: Int?,
        kind: TMDBMediaKind,
        client: TMDBClientProtocol
    ): EnrichedMetadata? {
        /**
         * Any ID of 0 or below takes the title search path instead of the details lookup.
         */
        return if (tmdbId > 0) fetchById(tmdbId, kind, client)
               else                fetchBySearch(title, year, kind, client)
    }

    fun apply(metadata: EnrichedMetadata, item: EnrichableItem) {
        // Only an ID of exactly 0 is replaced, so a negative item ID is kept as it is.
        if (item.tmdbId == 0 && metadata.tmdbId > 0) item.tmdbId = metadata.tmdbId
        if (item.posterPath == null) item.posterPath = metadata.posterPath
        if (item.backdropPath == null) item.backdropPath = metadata.backdropPath
        // An empty overview counts as missing here, but an empty poster or backdrop path does not,
        // since those checks test only for null.
        if (item.overview.isNullOrEmpty()) item.overview = metadata.overview
        if (item.genres.isEmpty()) item.genres = metadata.genres
    }

    private suspend fun fetchById(
        tmdbId: Int,
        kind: TMDBMediaKind,
        client: TMDBClientProtocol
    ): EnrichedMetadata? {
        return try {
            when (kind) {
                TMDBMediaKind.MOVIE -> {
                    val d = client.movieDetails(tmdbId)
                    EnrichedMetadata(
                        posterPath = d.posterPath,
                        backdropPath = d.backdropPath,
                        overview = d.overview,
                        genres = d.genres.orEmpty().mapNotNull { it.name },
                        tmdbId = tmdbId
                    )
                }
                TMDBMediaKind.SERIES -> {
                    // Series details are asked for with a fixed "en-US" language, while
                    // movieDetails gets no language argument.
                    val d = client.tvDetails(tmdbId, "en-US")
                    EnrichedMetadata(
                        posterPath = d.posterPath,
                        backdropPath = d.backdropPath,
                        overview = d.overview,
                        genres = d.genres.orEmpty().mapNotNull { it.name },
                        tmdbId = tmdbId
                    )
                }
            }
        } catch (e: CancellationException) {
            // Caught before the general handler, which would otherwise swallow coroutine
            // cancellation because it is also an Exception.
            throw e
        } catch (e: Exception) {
            AppLogger.debug("TMDB metadata enrichment failed for ID $tmdbId: ${e.message}")
            null
        }
    }

    private suspend fun fetchBySearch(
        title: String,
        year: Int?,
        kind: TMDBMediaKind,
        client: TMDBClientProtocol
    ): EnrichedMetadata? {
        return try {
            // For example, "Heat (1995)" becomes "Heat", while "(1995) Heat" is unchanged because
            // the match must end the string.
            val cleanTitle = TRAILING_YEAR.replace(title, "")
            val results = client.search(kind, cleanTitle, year?.toString())
            // When there is no match, the result is null with nothing logged.
            val best = TMDBSearchResult.bestMatch(results, cleanTitle, year) ?: return null
            val resolvedId = if (best.id > 0) best.id else 0
            // When the details fetch fails, it logs and returns null itself, so the search
            // result's poster and overview are used, with no backdrop or genres.
            val detailed = if (resolvedId > 0) fetchById(resolvedId, kind, client) else null
            // Fall back to the search result's own fields when no details are available.
            detailed ?: EnrichedMetadata(
                posterPath = best.posterPath,
                backdropPath = null,
                overview = best.overview,
                genres = emptyList(),
                tmdbId = resolvedId
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.debug("TMDB search enrichment failed for '$title': ${e.message}")
            null
        }
    }

    /** Strip a trailing year that some filenames append to the title. */
    private val TRAILING_YEAR = Regex("""\s*\(\d{4}\)$""")
}
