package ai.zallavel.core.viewmodels

import ai.zallavel.core.tmdb.TMDBMediaKind

/**
 * The uniform seams the [DetailViewModel] needs from BOTH `TMDBSearchResult` and a `DetailWatchlistItem`.
 * Abstracted so [DetailSource] can wrap either into one provider and the view model program
 * against a single shape.
 */
interface DetailSourceProviding {
    /**
     * Both variants must supply this; DetailSource.tmdbId reads it directly.
     */
    val detailTmdbId: Int
    val detailTitle: String
    /**
     * Nullable, so a title without a known year still fits this shape.
     */
    val detailYear: String?
    val detailPosterPath: String?
    val detailBackdropPath: String?
    val detailOverview: String?
    val detailMediaKind: TMDBMediaKind

    /** Genre names if known; empty for a search result. */
    val detailGenres: List<String>
}
