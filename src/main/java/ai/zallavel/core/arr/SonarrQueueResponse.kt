package ai.zallavel.core.arr

import org.json.JSONObject

/** A page of Sonarr queue rows plus the total row count. */
data class SonarrQueueResponse(
    val records: List<SonarrQueueItem>,
    val totalRecords: Int
) {
    companion object {
        fun fromJson(o: JSONObject): SonarrQueueResponse {
            // One unparseable row fails the whole page rather than silently shrinking the list, so
            // records never disagree with the rows received.
            val records = o.getJSONArray("records")
                .objects()
                .map { SonarrQueueItem.fromJson(it) ?: throw IllegalArgumentException("queue row") }
            return SonarrQueueResponse(records, o.getInt("totalRecords"))
        }
    }
}
