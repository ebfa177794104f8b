package ai.zallavel.core.pipeline

import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.core.tmdb.TMDBTrendingResult

/** Converts a trending result into a search result so it can be shown like one. */
fun TMDBTrendingResult.toSearchResult(): TMDBSearchResult = TMDBSearchResult(
    id = id,
    title = displayTitle,
    year = year,
    posterPath = posterPath,
    overview = overview,
    voteCount = voteCount ?: 0,
    kind = if (mediaType == "movie") TMDBMediaKind.MOVIE else TMDBMediaKind.SERIES,
    originalLanguage = originalLanguage,
)
