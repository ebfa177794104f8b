package ai.zallavel.core.arr

import org.json.JSONObject

/**
 * The series a download-queue record belongs to. `id` and `title` are
 * required; `year` is kept when present. Parsing yields null when a
 * required field is missing.
 */
data class SonarrQueueSeries(
    val id: Int,
    val title: String,
    val year: Int?
) {
    companion object {
        /**
         * Any exception from the parse, such as a missing or non-integer `id` or `title`, becomes
         * null rather than reaching the caller.
         */
        fun fromJson(o: JSONObject): SonarrQueueSeries? = runCatching {
            SonarrQueueSeries(
                id = o.getInt("id"),
                title = o.getString("title"),
                year = o.optIntOrNull("year")
            )
        }.getOrNull()
    }
}
