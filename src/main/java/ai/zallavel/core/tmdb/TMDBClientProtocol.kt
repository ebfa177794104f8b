/*
 * Declares the suspend operations a TMDB client must provide: searches, detail lookups for movies,
 * series, seasons, episodes and episode groups, discovery and trending lists, recommendations,
 * person data, reviews, images and external ratings. Paged lists come back wrapped in
 * TMDBSearchResponse, while the search endpoints return plain lists. Default argument values are
 * declared here, and Kotlin overrides inherit them, so callers through the interface always get
 * these defaults. search is the only member with a body, and it dispatches to searchMovie or
 * searchSeries.
 */
package ai.zallavel.core.tmdb

/**
 * Abstraction over the TMDB API client.
 */
interface TMDBClientProtocol {
    // Search endpoints
    suspend fun searchMovie(query: String, year: String?): List<TMDBSearchResult>
    suspend fun searchSeries(query: String, year: String?): List<TMDBSearchResult>
    suspend fun searchMulti(query: String): List<TMDBSearchResult>
    suspend fun searchPerson(query: String): List<TMDBPersonResult>

    // Detail endpoints
    suspend fun movieDetails(id: Int): TMDBMovieDetails
    suspend fun tvDetails(id: Int, language: String = DEFAULT_LANGUAGE): TMDBTVDetails
    suspend fun tvAlternativeTitles(seriesId: Int): TMDBAlternativeTitles
    suspend fun seasonDetails(
        seriesId: Int,
        season: Int,
        language: String = DEFAULT_LANGUAGE,
    ): TMDBSeasonDetails
    suspend fun episodeDetails(
        seriesId: Int,
        season: Int,
        episode: Int,
        language: String = DEFAULT_LANGUAGE,
    ): TMDBEpisode
    suspend fun episodeGroups(
        seriesId: Int,
        language: String = DEFAULT_LANGUAGE,
    ): TMDBEpisodeGroupList
    suspend fun episodeGroupDetails(
        groupId: String,
        language: String = DEFAULT_LANGUAGE,
    ): TMDBEpisodeGroupDetails
    suspend fun movieGenres(): List<TMDBGenre>
    suspend fun tvExternalIds(seriesId: Int): TMDBExternalIds

    suspend fun trending(mediaType: String = "all", timeWindow: String = "week"): TMDBSearchResponse<TMDBTrendingResult>
    /**
     * region is nullable with a default of "US", so omitting it and passing null explicitly are
     * different requests.
     */
    suspend fun discoverMovies(
        region: String? = "US",
        watchProviders: String? = null,
        genres: String? = null,
        certificationLte: String? = null,
        page: Int? = null,
        originalLanguage: String? = null,
    ): TMDBSearchResponse<TMDBMovie>
    suspend fun discoverTV(
        region: String? = "US",
        watchProviders: String? = null,
        genres: String? = null,
        certificationLte: String? = null,
        page: Int? = null,
        originalLanguage: String? = null,
    ): TMDBSearchResponse<TMDBTVSearchResult>
    suspend fun nowPlaying(region: String? = "US"): TMDBSearchResponse<TMDBMovie>
    suspend fun onTheAir(): TMDBSearchResponse<TMDBTVSearchResult>

    suspend fun movieRecommendations(id: Int, page: Int? = null): TMDBSearchResponse<TMDBMovie>
    suspend fun tvRecommendations(id: Int, page: Int? = null): TMDBSearchResponse<TMDBTVSearchResult>
    suspend fun collectionDetails(id: Int): TMDBCollectionDetails

    suspend fun personCombinedCredits(personId: Int): PersonCombinedCredits
    suspend fun personDetails(personId: Int): PersonDetails
    suspend fun movieReviews(id: Int, page: Int? = null): TMDBSearchResponse<Review>
    suspend fun tvReviews(id: Int, page: Int? = null): TMDBSearchResponse<Review>

    suspend fun findByExternalId(externalId: String, source: String): FindByExternalIdResponse
    /**
     * The default includeLanguage is passed as the single comma-separated string "en,null" unless
     * the caller supplies its own list.
     */
    suspend fun titleImages(
        id: Int,
        isMovie: Boolean,
        includeLanguage: String = "en,null",
    ): ImagesResponse
    suspend fun externalRatings(imdbId: String): ExternalRatings
    suspend fun movieDetailsWithRatings(id: Int): TMDBMovieDetails
    suspend fun tvDetailsWithRatings(
        id: Int,
        language: String = DEFAULT_LANGUAGE,
    ): TMDBTVDetails

    /** Medium-agnostic search. */
    suspend fun search(media: TMDBMediaKind, query: String, year: String?): List<TMDBSearchResult> =
        when (media) {
            // The when has no else branch, so as an expression it must cover every TMDBMediaKind
            // value, and a new kind needs a branch here to compile.
            TMDBMediaKind.MOVIE -> searchMovie(query, year)
            TMDBMediaKind.SERIES -> searchSeries(query, year)
        }

    companion object {
        /**
         * Used as the default language for tvDetails, seasonDetails, episodeDetails,
         * episodeGroups, episodeGroupDetails and tvDetailsWithRatings, so changing it affects
         * every caller that omits language.
         */
        const val DEFAULT_LANGUAGE = "en-US"
    }
}
