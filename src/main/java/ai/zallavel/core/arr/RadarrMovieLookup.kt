/*
 * Converts a Radarr movie record between org.json objects and the Kotlin data class. The companion
 * fromJson reads a response object into the class, and toJson writes it back using the same key
 * name for each property. In between, the var fields (destination, quality profile, availability,
 * monitoring, add options and tags) can be set in place. Nested images and addOptions are handed
 * to RadarrImage and RadarrAddOptions.
 */
package ai.zallavel.core.arr

import org.json.JSONArray
import org.json.JSONObject

/**
 * Radarr movie lookup/add payload, keyed by TMDB id.
 * Destination (root folder / path), quality profile, availability, monitoring, add options
 * and tags are mutable so they can be filled in before the payload is sent back.
 */
internal data class RadarrMovieLookup(
    val tmdbId: Int,
    val title: String,
    /** `null` for year-less titles. */
    val year: Int?,
    val titleSlug: String?,
    val images: List<RadarrImage>?,
    var rootFolderPath: String? = null,
    var path: String? = null,
    var qualityProfileId: Int? = null,
    /** Radarr minimumAvailability string. */
    var minimumAvailability: String? = null,
    var monitored: Boolean? = null,
    var addOptions: RadarrAddOptions? = null,
    var tags: List<Int>? = null,
) {
    /**
     * tmdbId and title go in with plain put. Every other field, including the images array,
     * addOptions and tags, goes through putIfNotNull, and tags is wrapped as a JSONArray of the
     * ids.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("tmdbId", tmdbId)
            .put("title", title)
            .putIfNotNull("year", year)
            .putIfNotNull("titleSlug", titleSlug)
            .putIfNotNull(
                "images",
                images?.let { list ->
                    JSONArray().apply {
                        for (image in list) {
                            // Each image becomes its own JSONObject with coverType, url and
                            // remoteUrl passed through putIfNotNull, and the images are appended
                            // in list order.
                            put(
                                JSONObject()
                                    .putIfNotNull("coverType", image.coverType)
                                    .putIfNotNull("url", image.url)
                                    .putIfNotNull("remoteUrl", image.remoteUrl),
                            )
                        }
                    }
                },
            )
            .putIfNotNull("rootFolderPath", rootFolderPath)
            .putIfNotNull("path", path)
            .putIfNotNull("qualityProfileId", qualityProfileId)
            .putIfNotNull("minimumAvailability", minimumAvailability)
            .putIfNotNull("monitored", monitored)
            .putIfNotNull("addOptions", addOptions?.toJson())
            .putIfNotNull("tags", tags?.let { JSONArray(it) })

    companion object {
        // getInt and getString throw JSONException when tmdbId or title is absent, so the whole
        // parse fails. optJSONArray and optJSONObject give null for a missing images or addOptions
        // key, which leaves those properties null.
        fun fromJson(o: JSONObject): RadarrMovieLookup =
            RadarrMovieLookup(
                tmdbId = o.getInt("tmdbId"),
                title = o.getString("title"),
                year = o.optIntOrNull("year"),
                titleSlug = o.optStringOrNull("titleSlug"),
                images = o.optJSONArray("images")?.objects()?.map { RadarrImage.fromJson(it) },
                rootFolderPath = o.optStringOrNull("rootFolderPath"),
                path = o.optStringOrNull("path"),
                qualityProfileId = o.optIntOrNull("qualityProfileId"),
                minimumAvailability = o.optStringOrNull("minimumAvailability"),
                monitored = o.optBoolOrNull("monitored"),
                addOptions = o.optJSONObject("addOptions")?.let { RadarrAddOptions.fromJson(it) },
                tags = o.optIntListOrNull("tags"),
            )
    }
}
