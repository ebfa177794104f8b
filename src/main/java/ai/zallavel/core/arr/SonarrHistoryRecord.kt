package ai.zallavel.core.arr

import ai.zallavel.core.rename.RenameSonarrHistoryRecord

import org.json.JSONObject

/**
 * One record in Sonarr's history feed.
 */
data class SonarrHistoryRecord(
    val id: Int,
    override val seriesId: Int,
    val episodeId: Int,
    override val eventType: String,
    val date: String,                 // as emitted by Sonarr
    override val sourceTitle: String?,
    val series: SonarrHistorySeries?,
    val episode: SonarrHistoryEpisode?,
    /** File paths nested under the record's `data` object, if any. */
    val data: ArrImportPaths? = null,
    /** The download client's id for the release this event belongs to, if any. */
    val downloadId: String? = null,
) : RenameSonarrHistoryRecord {
    companion object {
        /**
         * A missing or mistyped required field (id, seriesId, episodeId, eventType, date) discards
         * the whole record as null, so callers must skip nulls.
         */
        fun fromJson(o: JSONObject): SonarrHistoryRecord? = runCatching {
            SonarrHistoryRecord(
                id = o.getInt("id"),
                seriesId = o.getInt("seriesId"),
                episodeId = o.getInt("episodeId"),
                eventType = o.getString("eventType"),
                date = o.getString("date"),
                sourceTitle = o.optStringOrNull("sourceTitle"),
                series = o.optJSONObject("series")?.let { SonarrHistorySeries.fromJson(it) },
                episode = o.optJSONObject("episode")?.let { SonarrHistoryEpisode.fromJson(it) },
                data = ArrImportPaths.fromJson(o.optJSONObject("data")),
                downloadId = o.optStringOrNull("downloadId"),
            )
        }.getOrNull()
    }
}
