/*
 * Holds include and exclude provider id lists for one region and converts them to and from a JSON
 * object with matching keys.
 */
package ai.zallavel.core.lists

import org.json.JSONArray
import org.json.JSONObject

/**
 * Provider filter: provider ids to include and exclude, scoped to a region.
 */
data class CuratedProviderFilter(
    val include: List<Int> = emptyList(),
    val exclude: List<Int> = emptyList(),
    val region: String,
) {
    /**
     * Region is ignored here, so a filter with a region but no ids still counts as empty.
     */
    val isEmpty: Boolean get() = include.isEmpty() && exclude.isEmpty()

    fun toJson(): JSONObject = JSONObject()
        .put("include", JSONArray(include))
        .put("exclude", JSONArray(exclude))
        .put("region", region)

    companion object {
        fun parse(o: JSONObject) = CuratedProviderFilter(
            include = o.ints("include"), exclude = o.ints("exclude"), region = o.str("region") ?: "",
        )
    }
}
