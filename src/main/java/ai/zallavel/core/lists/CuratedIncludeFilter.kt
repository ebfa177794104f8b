/*
 * Include-only counterpart of the id filter, stored under just the include and match keys; parse
 * reads the keys that toJson writes.
 */
package ai.zallavel.core.lists

import org.json.JSONArray
import org.json.JSONObject

/** Include-only filter: one include set plus a match mode. */
data class CuratedIncludeFilter(
    val include: List<Int> = emptyList(),
    val match: CuratedMatch = CuratedMatch.ANY,
) {
    /**
     * The match mode is ignored here, so an empty include list means the filter is empty.
     */
    val isEmpty: Boolean get() = include.isEmpty()
    fun toJson(): JSONObject = JSONObject()
        .put("include", JSONArray(include))
        .put("match", match.rawValue)

    companion object {
        fun parse(o: JSONObject): CuratedIncludeFilter = CuratedIncludeFilter(
            include = o.ints("include"),
            match = CuratedMatch.fromRaw(o.str("match")),
        )
    }
}
