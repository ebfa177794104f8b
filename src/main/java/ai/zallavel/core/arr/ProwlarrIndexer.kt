package ai.zallavel.core.arr

import org.json.JSONObject

/** One indexer configured in Prowlarr, as the health check reads it: whether it is enabled. */
data class ProwlarrIndexer(
    val id: Int?,
    val name: String?,
    val enable: Boolean?,
) {
    companion object {
        /** Every field is optional; an absent or mistyped one reads as null. */
        fun fromJson(o: JSONObject): ProwlarrIndexer = ProwlarrIndexer(
            id = o.optIntOrNull("id"),
            name = o.optStringOrNull("name"),
            enable = o.optBoolOrNull("enable"),
        )
    }
}
