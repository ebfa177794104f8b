/*
 * Holds an id filter and converts it to and from JSON; parse reads the same include, exclude and
 * match keys that toJson writes.
 */
package ai.zallavel.core.lists

import org.json.JSONArray
import org.json.JSONObject

/** Id filter with include and exclude sets plus a match mode. */
data class CuratedIDFilter(
    val include: List<Int> = emptyList(),
    val exclude: List<Int> = emptyList(),
    val match: CuratedMatch = CuratedMatch.ANY,
) {
    /**
     * Empty only when both lists are empty; the match mode alone does not count.
     */
    val isEmpty: Boolean get() = include.isEmpty() && exclude.isEmpty()
    fun toJson(): JSONObject = JSONObject()
        .put("include", JSONArray(include))
        .put("exclude", JSONArray(exclude))
        .put("match", match.rawValue)

    companion object {
        fun parse(o: JSONObject): CuratedIDFilter = CuratedIDFilter(
            include = o.ints("include"),
            exclude = o.ints("exclude"),
            match = CuratedMatch.fromRaw(o.str("match")),
        )
    }
}
