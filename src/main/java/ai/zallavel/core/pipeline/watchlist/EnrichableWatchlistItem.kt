/*
 * Adapts a WatchlistItem to the enricher's EnrichableItem interface. Each property reads and
 * writes the wrapped item directly, with no copy, so any value the enricher sets lands on the
 * original item.
 */
package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.tmdb.TMDBMetadataEnricher

/// Thin wrapper that exposes WatchlistItem's mutable enrichment fields via
/// the EnrichableItem interface.
private class EnrichableWatchlistItem(val item: WatchlistItem) : TMDBMetadataEnricher.EnrichableItem {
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
