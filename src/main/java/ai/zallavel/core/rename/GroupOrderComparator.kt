/*
 * Orders grouped seasons ascending by order; a null order counts as 0.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.tmdb.TMDBGroupedSeason

internal class GroupOrderComparator : Comparator<TMDBGroupedSeason> { override fun compare(a: TMDBGroupedSeason, b: TMDBGroupedSeason): Int = compareValues(a.order ?: 0, b.order ?: 0) }
