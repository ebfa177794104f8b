/*
 * Sorts seasons ascending by number; a null counts as 0, so it sorts before season 1.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.tmdb.TMDBTVDetails

internal class SeasonNumberComparator : Comparator<TMDBTVDetails.Season> { override fun compare(a: TMDBTVDetails.Season, b: TMDBTVDetails.Season): Int = compareValues(a.seasonNumber ?: 0, b.seasonNumber ?: 0) }
