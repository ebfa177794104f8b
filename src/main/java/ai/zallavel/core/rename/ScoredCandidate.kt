package ai.zallavel.core.rename

import ai.zallavel.core.tmdb.TMDBSearchResult

/**
 * A search result with its running match score.
 */
internal class ScoredCandidate(
    val result: TMDBSearchResult,
    var score: Int,
)
