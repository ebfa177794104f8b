/*
 * Orders countries ascending by English name, using natural String ordering, which is
 * case-sensitive.
 */
package ai.zallavel.core.tmdb

import kotlin.comparisons.compareValues

private object CountryEnglishNameComparator : Comparator<TMDBCountry> {
    override fun compare(o1: TMDBCountry, o2: TMDBCountry): Int = compareValues(o1.englishName, o2.englishName)
}
