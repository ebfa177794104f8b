package ai.zallavel.core.arr

import org.json.JSONObject

/**
 * Sonarr/Radarr history response envelope, generic over the kind-specific record.
 */
data class ArrHistoryResponse<R>(
    val page: Int,
    val pageSize: Int,
    val totalRecords: Int,
    val records: List<R>,
) {
    companion object {
        /** Decodes an envelope body; [record] parses each element (null = skip). */
        fun <R : Any> fromJson(o: JSONObject, record: (JSONObject) -> R?): ArrHistoryResponse<R> =
            ArrHistoryResponse(
                page = o.optInt("page"),
                pageSize = o.optInt("pageSize"),
                totalRecords = o.optInt("totalRecords"),
                records = o.optJSONArray("records").objects().mapNotNull(record),
            )
    }
}
