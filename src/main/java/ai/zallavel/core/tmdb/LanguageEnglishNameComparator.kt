/*
 * Orders languages ascending by English name, using natural String ordering, which is
 * case-sensitive.
 */
package ai.zallavel.core.tmdb

import kotlin.comparisons.compareValues

private object LanguageEnglishNameComparator : Comparator<TMDBLanguage> {
    override fun compare(o1: TMDBLanguage, o2: TMDBLanguage): Int = compareValues(o1.englishName, o2.englishName)
}
