package ai.zallavel.core.viewmodels

import ai.zallavel.core.tmdb.TMDBSearchResult

/**
 * Where a `DetailViewModel` was opened from: a search result or a watchlist item.
 *
 * The view model doesn't branch on the variant. A search result is wrapped in the private
 * `SearchResultProvider`, and a watchlist item already is a [DetailSourceProviding], so the view
 * model programs against that one shared shape.
 */
sealed class DetailSource {
    /**
     * Equality compares the wrapped result, so two sources over equal results are equal.
     */
    data class SearchResult(val result: TMDBSearchResult) : DetailSource()
    data class WatchlistItem(val item: DetailWatchlistItem) : DetailSource()

    /** Uniform access for the view model. */
    val provider: DetailSourceProviding
        get() = when (this) {
            is SearchResult -> SearchResultProvider(result)
            is WatchlistItem -> item
        }

    /** TMDB id of the title, taken from the provider. */
    val tmdbId: Int get() = provider.detailTmdbId
    /**
     * Read through the provider, so a watchlist item's own detailTitle is used, not its
     * cleanTitleForDisplay.
     */
    val title: String get() = provider.detailTitle
    /**
     * Null for a search-result source; only a watchlist item carries one.
     */
    val watchlistItem: DetailWatchlistItem? get() = (this as? WatchlistItem)?.item
    val searchResult: TMDBSearchResult? get() = (this as? SearchResult)?.result

    /** Bridges [TMDBSearchResult] into [DetailSourceProviding] (the other bridge is [DetailWatchlistItem] itself). */
    private class SearchResultProvider(private val r: TMDBSearchResult) : DetailSourceProviding {
        /**
         * Getters, not copied values, so each read reflects the wrapped result as it is then.
         */
        override val detailTmdbId get() = r.id
        override val detailTitle get() = r.title
        override val detailYear get() = r.year
        override val detailPosterPath get() = r.posterPath
        override val detailBackdropPath get() = r.backdropPath
        override val detailOverview get() = r.overview
        override val detailMediaKind get() = r.kind
        /**
         * A search result carries no genre names, so this is always empty.
         */
        override val detailGenres: List<String> get() = emptyList()
    }
}
