package ai.zallavel.core.lists

import org.json.JSONObject

/**
 * Release window given by [from] and [to] dates.
 *
 * [withinDays] is the dynamic alternative to fixed dates: "released in the last N days".
 */
data class CuratedReleased(val from: String? = null, val to: String? = null, val withinDays: Int? = null) {
    /**
     * Absent fields are left out, and within_days uses the snake_case key that parse reads.
     */
    fun toJson(): JSONObject = JSONObject().also { o ->
        from?.let { o.put("from", it) }; to?.let { o.put("to", it) }
        withinDays?.let { o.put("within_days", it) }
    }
    companion object {
        /**
         * All three fields may be set at once; nothing here makes withinDays and the dates
         * exclusive.
         */
        fun parse(o: JSONObject) =
            CuratedReleased(o.str("from"), o.str("to"), o.intOrNull("within_days"))
    }
}
