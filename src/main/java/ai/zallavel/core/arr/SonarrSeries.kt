/*
 * Models one series from a Sonarr JSON response and derives two values from its fields. The
 * companion's fromJson reads required keys with getInt, getString and getBoolean. It reads
 * optional keys through the nullable helpers, and hands nested images, alternate titles and
 * language to their own fromJson. isAnime and tmdbPosterPath are recomputed from the stored fields
 * on every access.
 */
package ai.zallavel.core.arr

import org.json.JSONObject

/**
 * A series in the user's Sonarr library.
 *
 * [isAnime] is inferred from [seriesType] and falls back to [originalLanguage] + [genres], since
 * some series aren't tagged `anime` but are Japanese with an anime or animation genre.
 */
data class SonarrSeries(
    val id: Int,
    val tvdbId: Int,
    val tmdbId: Int?,
    val title: String,
    val path: String? = null,
    val year: Int?,
    val episodeFileCount: Int?,
    val episodeCount: Int?,
    val totalEpisodeCount: Int?,
    val monitored: Boolean,
    val seriesType: String?,
    val status: String?,
    val sizeOnDisk: Long?,
    val images: List<SonarrImage>?,
    val alternateTitles: List<SonarrAlternateTitle>?,
    val tags: List<Int>?,
    val genres: List<String>?,
    val originalLanguage: SonarrLanguage?,
) {
    val isAnime: Boolean
        get() {
            // Exact, case-sensitive match, so a type of "Anime" falls through to the language and
            // genre check.
            if (seriesType == "anime") return true
            // Lowercasing lets "Japanese" or "JAPANESE" match, and a null language or name yields
            // false.
            val isJapanese = originalLanguage?.name?.lowercase() == "japanese"
            if (isJapanese) {
                // Null genres become an empty set, so a Japanese series without genres is not
                // anime.
                val g = (genres ?: emptyList()).map { it.lowercase() }.toSet()
                if (g.any { it in setOf("anime", "animation") }) return true
            }
            return false
        }

    /** The poster URL's part after `/original` (e.g. `/abc123.jpg`), if any. */
    val tmdbPosterPath: String?
        get() {
            // Only the first poster counts: if it lacks a remoteUrl, later posters are not tried.
            val poster = images?.firstOrNull { it.coverType == "poster" } ?: return null
            val url = poster.remoteUrl ?: return null
            val sepIdx = url.indexOf("/original")
            if (sepIdx < 0) return null
            // For "/t/p/original/abc123.jpg", sepIdx is 4 and the result is "/abc123.jpg".
            return url.substring(sepIdx + "/original".length)
        }

    companion object {
        /**
         * A missing id, tvdbId, title or monitored key makes the org.json getters throw, so the
         * whole parse fails.
         */
        fun fromJson(o: JSONObject): SonarrSeries = SonarrSeries(
            id = o.getInt("id"),
            tvdbId = o.getInt("tvdbId"),
            tmdbId = o.optIntOrNull("tmdbId"),
            title = o.getString("title"),
            path = o.optStringOrNull("path"),
            year = o.optIntOrNull("year"),
            episodeFileCount = o.optIntOrNull("episodeFileCount"),
            episodeCount = o.optIntOrNull("episodeCount"),
            totalEpisodeCount = o.optIntOrNull("totalEpisodeCount"),
            monitored = o.getBoolean("monitored"),
            seriesType = o.optStringOrNull("seriesType"),
            status = o.optStringOrNull("status"),
            sizeOnDisk = o.optLongOrNull("sizeOnDisk"),
            images = o.optJSONArray("images")?.let { arr ->
                arr.objects()?.map { SonarrImage.fromJson(it) }
            },
            alternateTitles = o.optJSONArray("alternateTitles")?.let { arr ->
                arr.objects()?.map { SonarrAlternateTitle.fromJson(it) }
            },
            tags = o.optIntListOrNull("tags"),
            genres = o.optStringListOrNull("genres"),
            originalLanguage = o.optJSONObject("originalLanguage")?.let { SonarrLanguage.fromJson(it) },
        )
    }
}
