/*
 * Groups a search result with season count and first air year, visible only within this module.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.tmdb.TMDBSearchResult

internal class RevivalEntry(
    val result: TMDBSearchResult,
    val seasonCount: Int,
    val firstAirYear: Int,
)
