/*
 * Holds optional integer runtime bounds and round-trips them through a JSON object under the keys
 * min and max.
 */
package ai.zallavel.core.lists

import org.json.JSONObject

/** Runtime range; either bound may be absent. */
data class CuratedRuntimeRange(val min: Int? = null, val max: Int? = null) {
    /**
     * Unset bounds are left out of the object.
     */
    fun toJson(): JSONObject = JSONObject().also { o ->
        min?.let { o.put("min", it) }
        max?.let { o.put("max", it) }
    }
    companion object {
        fun parse(o: JSONObject) = CuratedRuntimeRange(o.intOrNull("min"), o.intOrNull("max"))
    }
}
