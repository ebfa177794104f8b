package ai.zallavel.core.arr

import kotlin.comparisons.compareValues
import org.json.JSONObject

/**
 * Order rows newest-first by their `date` field, compared as strings.
 * Rows without a date compare as an empty string and so sort last.
 */
internal class DateDescendingComparator<T> : Comparator<JSONObject> {
    /**
     * Arguments are swapped for descending order; string comparison matches chronology only for
     * uniformly formatted dates.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(
        b.optStringOrNull("date") ?: "",
        a.optStringOrNull("date") ?: ""
    )
}
