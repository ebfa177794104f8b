/*
 * Decodes one page of the Radarr download queue into its rows and the server's total row count,
 * which fetchQueueSnapshot compares against rows read to decide on paging.
 */
package ai.zallavel.core.arr

import org.json.JSONObject

// MARK: - Queue / history rows

/** Paged queue envelope. */
data class RadarrQueueResponse(
    val records: List<RadarrQueueItem>,
    val totalRecords: Int
) {
    companion object {
        /**
         * A row RadarrQueueItem.fromJson rejects with null fails the whole page with
         * IllegalArgumentException.
         */
        fun fromJson(o: JSONObject): RadarrQueueResponse = RadarrQueueResponse(
            records = o.getJSONArray("records").objects()
                .map { RadarrQueueItem.fromJson(it) ?: throw IllegalArgumentException("queue row") },
            totalRecords = o.getInt("totalRecords")
        )
    }
}
