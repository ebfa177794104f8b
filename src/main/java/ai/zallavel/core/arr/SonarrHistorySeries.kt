/*
 * Builds the series context of a history record from a JSON object, and returns null instead of
 * throwing when parsing fails.
 */
package ai.zallavel.core.arr

import org.json.JSONObject

/**
 * The series context embedded in a history record.
 */
data class SonarrHistorySeries(
    val id: Int,
    val tvdbId: Int,
    val title: String,
    val year: Int?,
) {
    companion object {
        /**
         * A missing or mistyped id, tvdbId or title throws inside runCatching, so the result is
         * null.
         */
        fun fromJson(o: JSONObject): SonarrHistorySeries? = runCatching {
            SonarrHistorySeries(
                id = o.getInt("id"),
                tvdbId = o.getInt("tvdbId"),
                title = o.getString("title"),
                year = o.optIntOrNull("year"),
            )
        }.getOrNull()
    }
}
