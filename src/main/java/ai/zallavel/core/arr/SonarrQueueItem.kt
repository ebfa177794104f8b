/*
 * Models one Sonarr download-queue row and builds it from a JSON object. fromJson reads a required
 * id and optional fields, handing nested episode, series and status-message JSON to their own
 * parsers. The getters below derive display values from the stored fields on each read: a
 * completion fraction, an SxxEyy tag and the series title.
 */
package ai.zallavel.core.arr

import ai.zallavel.core.watcher.WatcherArrQueueRow

import org.json.JSONObject
import java.util.Locale

/**
 * One row of the Sonarr download queue.
 */
data class SonarrQueueItem(
    override val id: Int,
    val seriesId: Int?,
    val episodeId: Int?,
    override val title: String?,
    override val status: String?,
    override val sizeleft: Double?,
    override val size: Double?,
    val timeleft: String?,
    val episode: SonarrEpisode?,
    val series: SonarrQueueSeries?,
    override val downloadId: String?,
    val trackedDownloadStatus: String?,
    override val trackedDownloadState: String?,
    override val statusMessages: List<ArrStatusMessage>?,
    val added: String?,
    override val errorMessage: String?,
    override val downloadClientHasPostImportCategory: Boolean?,
    override val outputPath: String? = null
) : ArrQueueItem, WatcherArrQueueRow {
    /**
     * Fraction of the download already finished, from 0.0 to 1.0. It returns 0.0 when size or
     * sizeleft is missing.
     */
    val progress: Double
        get() {
            val total = size ?: return 0.0
            val left = sizeleft ?: return 0.0
            // Stops a division by zero or by a negative total.
            if (total <= 0) return 0.0
            // Example: size 1000 and sizeleft 250 give 0.75. A sizeleft larger than size would
            // give a negative value, which is clamped to 0.0.
            return ((total - left) / total).coerceIn(0.0, 1.0)
        }

    /** Season/episode tag such as "S01E03". */
    val episodeTag: String?
        get() = episode?.let {
            "S%02dE%02d".format(Locale.ROOT, it.seasonNumber, it.episodeNumber)
        }

    /** Title of the series this row belongs to, if present. */
    val seriesTitle: String?
        get() = series?.title

    companion object {
        /**
         * getInt throws when id is absent or cannot be read as an integer. runCatching turns that,
         * or any other exception thrown while building the row, into a null result for the whole
         * row instead of a crash.
         */
        fun fromJson(o: JSONObject): SonarrQueueItem? = runCatching {
            SonarrQueueItem(
                id = o.getInt("id"),
                seriesId = o.optIntOrNull("seriesId"),
                episodeId = o.optIntOrNull("episodeId"),
                title = o.optStringOrNull("title"),
                status = o.optStringOrNull("status"),
                sizeleft = o.optDoubleOrNull("sizeleft"),
                size = o.optDoubleOrNull("size"),
                timeleft = o.optStringOrNull("timeleft"),
                episode = o.optJSONObject("episode")?.let { SonarrEpisode.fromJson(it) },
                series = o.optJSONObject("series")?.let { SonarrQueueSeries.fromJson(it) },
                downloadId = o.optStringOrNull("downloadId"),
                trackedDownloadStatus = o.optStringOrNull("trackedDownloadStatus"),
                trackedDownloadState = o.optStringOrNull("trackedDownloadState"),
                statusMessages = ArrStatusMessage.listFromJson(o.optJSONArray("statusMessages")),
                added = o.optStringOrNull("added"),
                errorMessage = o.optStringOrNull("errorMessage"),
                downloadClientHasPostImportCategory = o.optBoolOrNull("downloadClientHasPostImportCategory"),
                outputPath = o.optStringOrNull("outputPath")
            )
        }.getOrNull()
    }
}
