package ai.zallavel.core.arr

import org.json.JSONObject

// One episode on a Sonarr series, with only the fields a season list needs.
// monitored and hasFile are optional.
data class SonarrEpisode(
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String?,
    val monitored: Boolean? = null,
    val hasFile: Boolean? = null
) {
    companion object {
        // null when the record can't be parsed, e.g. seasonNumber or
        // episodeNumber is missing.
        fun fromJson(o: JSONObject): SonarrEpisode? = runCatching {
            // Any exception from getInt is swallowed by runCatching, so callers must filter nulls;
            // a bad episode is skipped, not fatal.
            SonarrEpisode(
                seasonNumber = o.getInt("seasonNumber"),
                episodeNumber = o.getInt("episodeNumber"),
                title = o.optStringOrNull("title"),
                monitored = o.optBoolOrNull("monitored"),
                hasFile = o.optBoolOrNull("hasFile")
            )
        }.getOrNull()
    }
}
