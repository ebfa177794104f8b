/*
 * Holds include and exclude tag lists plus a match mode, and converts them to and from JSON
 * objects keyed include, exclude and match, with the mode stored as its raw value.
 */
package ai.zallavel.core.lists

import org.json.JSONArray
import org.json.JSONObject

data class CuratedTagFilter(
    val include: List<String> = emptyList(),
    val exclude: List<String> = emptyList(),
    val match: CuratedMatch = CuratedMatch.ANY,
) {
    /**
     * A filter counts as empty when neither list has tags, whatever its match mode.
     */
    val isEmpty: Boolean get() = include.isEmpty() && exclude.isEmpty()

    fun toJson(): JSONObject =
        JSONObject()
            .put("include", JSONArray(include))
            .put("exclude", JSONArray(exclude))
            .put("match", match.rawValue)

    companion object {
        fun parse(o: JSONObject): CuratedTagFilter = CuratedTagFilter(
            include = o.strs("include"),
            exclude = o.strs("exclude"),
            match = CuratedMatch.fromRaw(o.str("match")),
        )
    }
}
