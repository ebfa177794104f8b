/*
 * Converts a Sonarr series object to and from org.json objects, so one data class serves both
 * parsing a response and building a request body. toJson writes the fields in a fixed order and
 * hands each nested list element to that element's own toJson. fromJson reads them back the same
 * way, except for addOptions, which is built in place. The two required fields, tvdbId and title,
 * are read strictly; every other field is read leniently.
 */
package ai.zallavel.core.arr

import org.json.JSONArray
import org.json.JSONObject

/**
 * A Sonarr series object. Pure transformation, no I/O.
 *
 * Nullable fields are omitted from the JSON body entirely rather than
 * sent as null explicitly.
 */
data class SonarrSeriesLookup(
    val tvdbId: Int,
    val tmdbId: Int? = null,
    val title: String,
    val alternateTitles: List<SonarrAlternateTitle>? = null,
    val year: Int?,
    val titleSlug: String?,
    val images: List<SonarrImage>?,
    val seasons: List<SonarrSeason>?,
    val rootFolderPath: String?,
    val path: String? = null,
    val qualityProfileId: Int?,
    val languageProfileId: Int?,
    val monitored: Boolean?,
    val seriesType: String?,
    val addOptions: SonarrAddOptions?,
    val tags: List<Int>?,
    val seasonFolder: Boolean? = null,
) {
    /**
     * tvdbId and title are always written. A list field is written as a JSONArray built from its
     * elements, so an empty list becomes an empty array rather than null. The Int tags are wrapped
     * directly without per-element conversion.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("tvdbId", tvdbId)
        .putIfNotNull("tmdbId", tmdbId)
        .put("title", title)
        .putIfNotNull("alternateTitles", alternateTitles?.map { it.toJson() }?.let { JSONArray(it) })
        .putIfNotNull("year", year)
        .putIfNotNull("titleSlug", titleSlug)
        .putIfNotNull("images", images?.map { it.toJson() }?.let { JSONArray(it) })
        .putIfNotNull("seasons", seasons?.map { it.toJson() }?.let { JSONArray(it) })
        .putIfNotNull("rootFolderPath", rootFolderPath)
        .putIfNotNull("path", path)
        .putIfNotNull("qualityProfileId", qualityProfileId)
        .putIfNotNull("languageProfileId", languageProfileId)
        .putIfNotNull("monitored", monitored)
        .putIfNotNull("seriesType", seriesType)
        .putIfNotNull("addOptions", addOptions?.toJson())
        .putIfNotNull("tags", tags?.let { JSONArray(it) })
        .putIfNotNull("seasonFolder", seasonFolder)

    companion object {
        // getInt and getString throw JSONException when tvdbId or title is absent or of the wrong
        // type, so one malformed entry fails the whole parse. optJSONArray gives null for an
        // absent or non-array field, which leaves that list null.
        fun fromJson(o: JSONObject): SonarrSeriesLookup = SonarrSeriesLookup(
            tvdbId = o.getInt("tvdbId"),
            tmdbId = o.optIntOrNull("tmdbId"),
            title = o.getString("title"),
            alternateTitles = o.optJSONArray("alternateTitles")?.objects()?.map(SonarrAlternateTitle::fromJson),
            year = o.optIntOrNull("year"),
            titleSlug = o.optStringOrNull("titleSlug"),
            images = o.optJSONArray("images")?.objects()?.map(SonarrImage::fromJson),
            seasons = o.optJSONArray("seasons")?.objects()?.map(SonarrSeason::fromJson),
            rootFolderPath = o.optStringOrNull("rootFolderPath"),
            path = o.optStringOrNull("path"),
            qualityProfileId = o.optIntOrNull("qualityProfileId"),
            languageProfileId = o.optIntOrNull("languageProfileId"),
            monitored = o.optBoolOrNull("monitored"),
            seriesType = o.optStringOrNull("seriesType"),
            addOptions = o.optJSONObject("addOptions")?.let {
                // getBoolean throws when searchForMissingEpisodes is absent, so an addOptions
                // object without it fails the parse while a missing monitor value does not.
                SonarrAddOptions(
                    searchForMissingEpisodes = it.getBoolean("searchForMissingEpisodes"),
                    monitor = it.optStringOrNull("monitor"),
                )
            },
            tags = o.optIntListOrNull("tags"),
            seasonFolder = o.optBoolOrNull("seasonFolder"),
        )
    }
}
