/*
 * Orders pairs ascending by their Long second value, ignoring the first.
 */
package ai.zallavel.core.rename

internal class AirDateComparator : Comparator<Pair<*, Long>> { override fun compare(a: Pair<*, Long>, b: Pair<*, Long>): Int = compareValues(a.second, b.second) }
