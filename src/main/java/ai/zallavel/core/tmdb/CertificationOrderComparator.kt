/*
 * Orders certifications ascending by their order value, compared through compareValues from the
 * standard library.
 */
package ai.zallavel.core.tmdb

import kotlin.comparisons.compareValues

private object CertificationOrderComparator : Comparator<TMDBCertification> {
    override fun compare(o1: TMDBCertification, o2: TMDBCertification): Int = compareValues(o1.order, o2.order)
}
