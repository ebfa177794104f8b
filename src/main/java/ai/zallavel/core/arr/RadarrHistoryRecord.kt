/*
 * Turns one history entry from JSON into a record that also serves the rename interface; fromJson
 * returns null if id, movieId, eventType or date cannot be read.
 */
package ai.zallavel.core.arr

import ai.zallavel.core.rename.RenameRadarrHistoryRecord

import org.json.JSONObject

data class RadarrHistoryRecord(
    val id: Int,
    override val movieId: Int,
    override val eventType: String,
    val date: String,
    override val sourceTitle: String?,
    val movie: RadarrHistoryMovie?,
    val data: ArrImportPaths? = null,
    val downloadId: String? = null,
) : RenameRadarrHistoryRecord {
    companion object {
        fun fromJson(o: JSONObject): RadarrHistoryRecord? = runCatching {
            RadarrHistoryRecord(
                id = o.getInt("id"),
                movieId = o.getInt("movieId"),
                eventType = o.getString("eventType"),
                date = o.getString("date"),
                sourceTitle = o.optStringOrNull("sourceTitle"),
                movie = o.optJSONObject("movie")?.let { RadarrHistoryMovie.fromJson(it) },
                data = ArrImportPaths.fromJson(o.optJSONObject("data")),
                downloadId = o.optStringOrNull("downloadId"),
            )
        }.getOrNull()
    }
}
