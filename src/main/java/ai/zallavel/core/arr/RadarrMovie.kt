package ai.zallavel.core.arr

import java.time.Instant
import org.json.JSONObject

/**
 * A Radarr movie parsed from its JSON representation.
 */
data class RadarrMovie(
    val id: Int,
    val tmdbId: Int,
    val title: String,
    val year: Int?,
    val hasFile: Boolean,
    val isAvailable: Boolean,
    val monitored: Boolean,
    val status: String,
    val sizeOnDisk: Long?,
    val images: List<RadarrImage>?,
    val originalLanguage: RadarrLanguage?,
    val releaseDate: String?,
    val digitalRelease: String?,
    val physicalRelease: String?,
    val runtime: Int? = null,
) {
    /**
     * The parsed `releaseDate` if present, otherwise the earliest of
     * `digitalRelease` and `physicalRelease`. Null if none can be parsed.
     */
    val expectedAvailability: Instant?
        get() {
            // A parseable releaseDate wins outright, even if a digital or physical date is
            // earlier; an unparseable one falls through to the other two.
            releaseDate?.let { ArrTimestamp.date(it) }?.let { return it }
            val candidates = listOfNotNull(
                digitalRelease,
                physicalRelease,
            ).mapNotNull { ArrTimestamp.date(it) }
            // Instant is Comparable, so this picks the earlier date; an empty list (neither date
            // given or parseable) yields null.
            return candidates.minOrNull()
        }

    /** True iff the file exists on disk and has a non-zero size. */
    val isDownloaded: Boolean get() = hasFile && (sizeOnDisk ?: 0L) > 0L

    /** Part of the poster's remote URL after `/original`. Null if no poster. */
    val tmdbPosterPath: String?
        get() {
            // Only the first image with coverType "poster" is used; a missing poster, or one
            // without a remote URL, gives null.
            val remote = images?.firstOrNull { it.coverType == "poster" }?.remoteUrl
                ?: return null
            val marker = "/original"
            val idx = remote.indexOf(marker)
            if (idx < 0) return null
            // For ".../t/p/original/abc.jpg" this returns "/abc.jpg", keeping the leading slash.
            // Only the first "/original" counts.
            return remote.substring(idx + marker.length)
        }

    companion object {
        /**
         * Throws if id, tmdbId, title, hasFile, isAvailable, monitored or status is absent; the
         * other fields fall back to null.
         */
        fun fromJson(o: JSONObject): RadarrMovie = RadarrMovie(
            id = o.getInt("id"),
            tmdbId = o.getInt("tmdbId"),
            title = o.getString("title"),
            year = o.optIntOrNull("year"),
            hasFile = o.getBoolean("hasFile"),
            isAvailable = o.getBoolean("isAvailable"),
            monitored = o.getBoolean("monitored"),
            status = o.getString("status"),
            sizeOnDisk = o.optLongOrNull("sizeOnDisk"),
            images = o.optJSONArray("images")?.let { arr ->
                arr.objects().map { RadarrImage.fromJson(it) }
            },
            originalLanguage = o.optJSONObject("originalLanguage")?.let { RadarrLanguage.fromJson(it) },
            releaseDate = o.optStringOrNull("releaseDate"),
            digitalRelease = o.optStringOrNull("digitalRelease"),
            physicalRelease = o.optStringOrNull("physicalRelease"),
            runtime = o.optIntOrNull("runtime"),
        )
    }
}
