/*
 * Holds an optional minimum and maximum rating and round-trips them through a JSON object, writing
 * only the bounds that are set.
 */
package ai.zallavel.core.lists

import org.json.JSONObject

/** Rating range; either bound may be absent. */
data class CuratedRatingRange(val min: Double? = null, val max: Double? = null) {
    /**
     * A null bound is left out of the object rather than written.
     */
    fun toJson(): JSONObject = JSONObject().also { o ->
        min?.let { o.put("min", it) }
        max?.let { o.put("max", it) }
    }
    companion object {
        fun parse(o: JSONObject) = CuratedRatingRange(o.doubleOrNull("min"), o.doubleOrNull("max"))
    }
}
