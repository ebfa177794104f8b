/*
 * Bundles a search result with its TV details, a mutable score and numbering flag.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.core.tmdb.TMDBTVDetails

private class ViableCandidate(
    val result: TMDBSearchResult,
    val details: TMDBTVDetails,
    var score: Int,
    val usesFlatNumbering: Boolean
)
