/*
 * Collects small helpers for watchlist code: error text, uppercase UUID strings, TMDB metadata
 * fetch and write-back, and anime detection. Fetching picks the TMDB kind from the media type, and
 * every type other than movie is treated as a series. Write-back goes through a private adapter,
 * so the TMDB enricher updates a WatchlistItem in place.
 */
package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBMetadataEnricher
import java.util.Locale
import java.util.UUID

object WatchlistServiceHelpers {

    /**
     * Human-readable error text: prefers `localizedMessage`, falling back to
     * `toString()`.
     */
    fun describe(error: Throwable): String = error.localizedMessage ?: error.toString()

    /** Uppercase UUID string. */
    fun uuidString(id: UUID): String = id.toString().uppercase(Locale.ROOT)

    /** TMDB enrichment for a watchlist item. */
    suspend fun fetchMetadata(
        tmdbId: Int,
        title: String,
        year: Int?,
        mediaType: MediaType,
        tmdbClient: TMDBClientProtocol,
    ): TMDBMetadataEnricher.EnrichedMetadata? =
        TMDBMetadataEnricher.fetchMetadata(
            tmdbId = tmdbId,
            title = title,
            year = year,
            kind = if (mediaType == MediaType.movie) TMDBMediaKind.MOVIE else TMDBMediaKind.SERIES,
            client = tmdbClient,
        )

    /**
     * The enricher writes into the adapter, so its changes land directly on the caller's item and
     * no copy is returned.
     */
    fun apply(metadata: TMDBMetadataEnricher.EnrichedMetadata, item: WatchlistItem) {
        TMDBMetadataEnricher.apply(metadata, EnrichableWatchlistItem(item))
    }

    /** Anime verdict from TMDB TV details facts. */
    suspend fun detectAnime(tmdbId: Int, tmdbClient: TMDBClientProtocol): Boolean =
        SonarrService.detectAnime(tmdbId) { id, language ->
            val details = tmdbClient.tvDetails(id = id, language = language)
            // SonarrService chooses the id and language for each lookup. The callback only maps
            // the TV details into facts. Genres with a null name are dropped, and null genres stay
            // null.
            SonarrService.TvAnimeFacts(
                name = details.name,
                originCountry = details.originCountry,
                genreNames = details.genres?.mapNotNull { it.name },
                isLikelyAnime = details.isLikelyAnime(),
            )
        }

    /**
     * Keeps no state of its own. Each property getter and setter reads or writes the wrapped item,
     * so the item is always the single source of truth.
     */
    private class EnrichableWatchlistItem(private val item: WatchlistItem) : TMDBMetadataEnricher.EnrichableItem {
        override var tmdbId: Int
            get() = item.tmdbId
            set(value) { item.tmdbId = value }
        override var posterPath: String?
            get() = item.posterPath
            set(value) { item.posterPath = value }
        override var backdropPath: String?
            get() = item.backdropPath
            set(value) { item.backdropPath = value }
        override var overview: String?
            get() = item.overview
            set(value) { item.overview = value }
        override var genres: List<String>
            get() = item.genres
            set(value) { item.genres = value }
    }

}
