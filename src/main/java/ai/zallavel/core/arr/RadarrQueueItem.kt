/*
 * Represents one Radarr download queue entry parsed from JSON, and serves it through the shared
 * ArrQueueItem and WatcherArrQueueRow interfaces. fromJson reads optional keys as null when absent
 * and parses the nested movie and status messages. Any exception during construction, such as a
 * missing or non-integer id, makes it return null. progress derives a completion fraction from
 * size and sizeleft.
 */
package ai.zallavel.core.arr

import ai.zallavel.core.watcher.WatcherArrQueueRow

import org.json.JSONObject

data class RadarrQueueItem(
    override val id: Int,
    val movieId: Int?,
    override val title: String?,
    override val status: String?,
    override val sizeleft: Double?,
    override val size: Double?,
    val timeleft: String?,
    val movie: RadarrQueueMovie?,
    override val downloadId: String?,
    val trackedDownloadStatus: String?,
    override val trackedDownloadState: String?,
    override val statusMessages: List<ArrStatusMessage>?,
    val added: String?,
    override val errorMessage: String?,
    override val downloadClientHasPostImportCategory: Boolean?,
    override val outputPath: String? = null,
) : ArrQueueItem, WatcherArrQueueRow {

    /**
     * Fraction already downloaded, clamped to 0..1. It is 0.0 when size or sizeleft is absent, or
     * when size is not positive, so it never divides by zero. Example: size 1000 and sizeleft 250
     * give 0.75, and a sizeleft above size would be negative, so it is clamped to 0.
     */
    val progress: Double
        get() {
            val s = size ?: return 0.0
            val left = sizeleft ?: return 0.0
            if (s <= 0.0) return 0.0
            return ((s - left) / s).coerceIn(0.0, 1.0)
        }

    /**
     * Null when the nested movie object was absent or could not be parsed.
     */
    val movieTitle: String? get() = movie?.title
    val movieYear: Int? get() = movie?.year

    companion object {
        // Returns null if the object cannot be parsed (e.g. missing "id").
        fun fromJson(o: JSONObject): RadarrQueueItem? = runCatching {
            // A malformed nested movie does not fail the whole item, because
            // RadarrQueueMovie.fromJson yields null and movie is left null.
            RadarrQueueItem(
                id = o.getInt("id"),
                movieId = o.optIntOrNull("movieId"),
                title = o.optStringOrNull("title"),
                status = o.optStringOrNull("status"),
                sizeleft = o.optDoubleOrNull("sizeleft"),
                size = o.optDoubleOrNull("size"),
                timeleft = o.optStringOrNull("timeleft"),
                movie = o.optJSONObject("movie")?.let(RadarrQueueMovie::fromJson),
                downloadId = o.optStringOrNull("downloadId"),
                trackedDownloadStatus = o.optStringOrNull("trackedDownloadStatus"),
                trackedDownloadState = o.optStringOrNull("trackedDownloadState"),
                statusMessages = ArrStatusMessage.listFromJson(o.optJSONArray("statusMessages")),
                added = o.optStringOrNull("added"),
                errorMessage = o.optStringOrNull("errorMessage"),
                downloadClientHasPostImportCategory = o.optBoolOrNull("downloadClientHasPostImportCategory"),
                outputPath = o.optStringOrNull("outputPath"),
            )
        }.getOrNull()
    }
}
