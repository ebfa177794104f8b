package ai.zallavel.core.arr

import ai.zallavel.core.rename.RenameSonarrFullEpisode

import org.json.JSONObject

// One full episode record from Sonarr, unlike [SonarrEpisode] which only
// carries the season-list fields.
data class SonarrFullEpisode(
    val id: Int,
    val seriesId: Int,
    override val seasonNumber: Int,
    override val episodeNumber: Int,
    override val absoluteEpisodeNumber: Int?,
    override val title: String?,
    override val airDateUtc: String?,
    val hasFile: Boolean?,
    val monitored: Boolean?,
    val episodeFileId: Int?,
    val lastSearchTime: String?
) : RenameSonarrFullEpisode {
    /**
     * Unlike SonarrEpisode.fromJson this does not catch, so one malformed record aborts parsing of
     * a whole list unless the caller wraps it. optIntOrNull keeps absoluteEpisodeNumber and
     * episodeFileId distinct from zero when absent.
     */
    companion object {
        // Throws when id, seriesId, seasonNumber or episodeNumber is missing;
        // the other fields are optional.
        fun fromJson(o: JSONObject): SonarrFullEpisode = SonarrFullEpisode(
            id = o.getInt("id"),
            seriesId = o.getInt("seriesId"),
            seasonNumber = o.getInt("seasonNumber"),
            episodeNumber = o.getInt("episodeNumber"),
            absoluteEpisodeNumber = o.optIntOrNull("absoluteEpisodeNumber"),
            title = o.optStringOrNull("title"),
            airDateUtc = o.optStringOrNull("airDateUtc"),
            hasFile = o.optBoolOrNull("hasFile"),
            monitored = o.optBoolOrNull("monitored"),
            episodeFileId = o.optIntOrNull("episodeFileId"),
            lastSearchTime = o.optStringOrNull("lastSearchTime")
        )
    }
}
